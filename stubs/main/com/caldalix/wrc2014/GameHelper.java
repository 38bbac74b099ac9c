package com.caldalix.wrc2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Stand-in for Google's Play Games sign-in helper sample: connects the local player to the Games
 * stand-in, silently on onStart or through a sign-in screen started for result on the activity,
 * and tells the listener later on the main looper.
 */
public class GameHelper
{
    public static final int    CLIENT_GAMES   = 1;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    private static final int   RC_SIGN_IN     = 9001;

    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private Activity           m_activity;
    private GameHelperListener m_listener;
    private GoogleApiClient    m_client;
    private boolean            m_debugLog = false;
    private String             m_tag      = "GameHelper";

    public GameHelper(Activity activity, int clients)
    {
        // clients is ignored, unlike Google's helper, which picks the client's APIs by it.
        m_activity = activity;
    }

    public void enableDebugLog(boolean enabled, String tag)
    {
        m_debugLog = enabled;
        m_tag      = tag;
    }

    public void setup(GameHelperListener listener)
    {
        m_listener = listener;
        // No check that setup runs only once, unlike Google's helper, which throws on a second
        // call.
        m_client   = new GoogleApiClient();
    }

    public GoogleApiClient getApiClient()
    {
        return m_client;
    }

    // Silent sign-in, which the Games stand-in may refuse.
    public void onStart(Activity activity)
    {
        m_activity = activity;
        connect(Games.Players.signsInSilently());
    }

    public void onStop()
    {
        m_client.disconnect();
    }

    public void signOut()
    {
        debugLog("signOut");
        m_client.disconnect();
    }

    public void beginUserInitiatedSignIn()
    {
        debugLog("beginUserInitiatedSignIn");
        // A fixed Intent here; Google's helper first tries to connect and shows a resolution only
        // when one is needed.
        m_activity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
    }

    // Completes the sign-in screen: RESULT_OK signs in, anything else fails.
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_SIGN_IN)
            connect(resultCode == Activity.RESULT_OK);
    }

    private void connect(final boolean signedIn)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                debugLog("sign-in " + (signedIn ? "succeeded" : "failed"));
                if (signedIn)
                {
                    m_client.connect();
                    m_listener.onSignInSucceeded();
                }
                else
                {
                    m_listener.onSignInFailed();
                }
            }
        });
    }

    private void debugLog(String message)
    {
        if (m_debugLog)
            Log.d(m_tag, message);
    }
}
