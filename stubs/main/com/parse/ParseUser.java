package com.parse;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Parse's ParseUser: a row of the "_User" class, signed up and logged in against the
 * in-memory backend (which keeps the passwords apart from the fields), and the current user.
 * A link to a Twitter or Facebook account is the field "authData." plus the service's name.
 */
public class ParseUser extends ParseObject
{
    private static ParseUser s_current;
    private String m_password;
    private boolean m_isNew;

    public ParseUser()
    {
        super("_User");
    }

    public void setUsername(String username)
    {
        put("username", username);
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setEmail(String email)
    {
        put("email", email);
    }

    public String getUsername()
    {
        return getString("username");
    }

    public boolean isNew()
    {
        return m_isNew;
    }

    /**
     * No check for a blank username or password, which Parse's SDK rejects before saving.
     */
    public void signUpInBackground(final SignUpCallback callback)
    {
        Backend.later(() -> {
            if (!Backend.find("_User", Collections.singletonMap("username", getUsername())).isEmpty())
            {
                callback.done(new ParseException("username " + getUsername() + " already taken"));
                return;
            }
            save();
            Backend.setPassword(m_objectId, m_password);
            m_isNew = true;
            s_current = this;
            callback.done(null);
        });
    }

    public static void logInInBackground(final String username, final String password, final LogInCallback callback)
    {
        Backend.later(() -> {
            List<ParseUser> found = Backend.find("_User", Collections.singletonMap("username", username));
            if (found.isEmpty() || !Backend.checkPassword(found.get(0).m_objectId, password))
            {
                callback.done(null, new ParseException("invalid login parameters"));
                return;
            }
            s_current = found.get(0);
            callback.done(s_current, null);
        });
    }

    public static ParseUser getCurrentUser()
    {
        // Held only in memory, so a new process starts with none; Parse's SDK restores the current
        // user from disk.
        return s_current;
    }

    public static void logOut()
    {
        s_current = null;
    }

    public static ParseQuery<ParseUser> getQuery()
    {
        return ParseQuery.getQuery("_User");
    }

    /** Logs in the user linked to the service's account id, first signing up a new one; null id: no user. */
    static ParseUser logInWith(String service, String id)
    {
        if (id == null)
            return null;
        List<ParseUser> found = Backend.find("_User", Collections.singletonMap("authData." + service, id));
        if (found.isEmpty())
        {
            ParseUser user = new ParseUser();
            user.setUsername(UUID.randomUUID().toString());
            user.link(service, id);
            user.m_isNew = true;
            found.add(user);
        }
        s_current = found.get(0);
        return s_current;
    }

    void link(String service, String id)
    {
        if (id == null)
            m_fields.remove("authData." + service);
        else
            put("authData." + service, id);
        save();
    }

    boolean isLinked(String service)
    {
        return get("authData." + service) != null;
    }
}
