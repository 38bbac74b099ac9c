package com.parse;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Parse's Facebook sign-in: logIn and link start a login screen for result on the
 * activity; finishAuthentication ends it, signing in or linking the local Facebook account on
 * RESULT_OK. The first login signs up a new user linked to it.
 */
public final class ParseFacebookUtils
{
    private static String s_account = "facebook-player";
    private static LogInCallback s_logIn;
    private static SaveCallback s_link;
    private static ParseUser s_linkUser;

    /** Test seeding: the id of the local Facebook account that signs in. */
    public static void setLocalAccount(String id)
    {
        s_account = id;
    }

    public static void logIn(Activity activity, int requestCode, LogInCallback callback)
    {
        s_logIn = callback;
        s_link = null;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), requestCode);
    }

    public static void link(ParseUser user, Activity activity, int requestCode, SaveCallback callback)
    {
        s_logIn = null;
        s_link = callback;
        s_linkUser = user;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), requestCode);
    }

    public static void finishAuthentication(int requestCode, int resultCode, Intent data)
    {
        final String id = resultCode == Activity.RESULT_OK ? s_account : null;
        final LogInCallback logIn = s_logIn;
        final SaveCallback link = s_link;
        final ParseUser user = s_linkUser;
        s_logIn = null;
        s_link = null;
        Backend.later(() -> {
            if (logIn != null)
                logIn.done(ParseUser.logInWith("facebook", id), null);
            else if (link != null)
            {
                if (id != null)
                    user.link("facebook", id);
                link.done(id == null ? new ParseException("Facebook login cancelled") : null);
            }
        });
    }

    public static void unlinkInBackground(final ParseUser user, final SaveCallback callback)
    {
        Backend.later(() -> {
            user.link("facebook", null);
            callback.done(null);
        });
    }

    public static boolean isLinked(ParseUser user)
    {
        return user.isLinked("facebook");
    }
}
