package com.parse;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Parse's Twitter sign-in: a local Twitter account signs in (issuing a token) to log
 * in, or to link to a ParseUser; the first login signs up a new user linked to it.
 */
public final class ParseTwitterUtils
{
    private static String s_account = "twitter-player";
    private static boolean s_cancel;
    private static final Map<String, String> s_tokens = new ConcurrentHashMap<>();
    private static final Twitter s_twitter = new Twitter();

    /** Test seeding: the id of the local Twitter account that signs in. */
    public static void setLocalAccount(String id)
    {
        s_account = id;
    }

    /** Test call: the user cancels the next Twitter sign-in. */
    public static void cancelNextLogIn()
    {
        s_cancel = true;
    }

    /** The account of a token issued here and not revoked by an unlink, else null (asked by the API's stand-in). */
    public static String accountOf(String token)
    {
        return s_tokens.get(token);
    }

    public static void logIn(Context context, final LogInCallback callback)
    {
        // No sign-in screen opens, unlike Parse's SDK, which shows Twitter's OAuth dialog. The
        // local account signs in at once unless cancelNextLogIn was called.
        Backend.later(() -> callback.done(ParseUser.logInWith("twitter", signIn()), null));
    }

    public static void link(final ParseUser user, Context context, final SaveCallback callback)
    {
        Backend.later(() -> {
            String id = signIn();
            if (id != null)
                user.link("twitter", id);
            callback.done(id == null ? new ParseException("Twitter sign-in cancelled") : null);
        });
    }

    public static void unlinkInBackground(final ParseUser user, final SaveCallback callback)
    {
        Backend.later(() -> {
            s_tokens.remove(String.valueOf(s_twitter.m_token));
            s_twitter.m_token = null;
            user.link("twitter", null);
            callback.done(null);
        });
    }

    public static boolean isLinked(ParseUser user)
    {
        return user.isLinked("twitter");
    }

    public static Twitter getTwitter()
    {
        return s_twitter;
    }

    private static String signIn()
    {
        if (s_cancel)
        {
            s_cancel = false;
            return null;
        }
        s_twitter.m_token = UUID.randomUUID().toString();
        s_tokens.put(s_twitter.m_token, s_account);
        return s_account;
    }
}
