// Stand-in for Facebook Android SDK 3's Session: login and permission screens are a round through the
// activity's result (RESULT_OK grants, anything else cancels), the token cache lives in memory, and
// status callbacks come later on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session
{
    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest
    {
        private final Activity m_activity;
        private final List<String> m_permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions)
        {
            m_activity = activity;
            m_permissions = permissions;
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience)
        {
            // The audience is ignored and never reaches the permission request, whereas the SDK
            // keeps it for the permissions asked.
            return this;
        }
    }

    /** Request code with which the login and permission screens are started for result. */
    public static final int REQUEST_CODE = 0xFACE;

    private static final List<String> BASIC = Arrays.asList("public_profile");
    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_STATE = "com.facebook.Session.state";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

    private static Session s_active;

    /** The token cache: the token and permissions of the last session opened through a screen. */
    static String s_cachedToken;
    static List<String> s_cachedPermissions;

    private final String m_applicationId;
    private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
    private SessionState m_state = SessionState.CLOSED;
    private String m_token;
    private List<String> m_permissions = new ArrayList<String>();
    /** The permissions asked of the screen now showing, or null. */
    private List<String> m_pending;

    private Session(Context context, StatusCallback callback)
    {
        Object appId = null;
        try
        {
            appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("com.facebook.sdk.ApplicationId");
        }
        catch (Exception e)
        {
        }
        m_applicationId = appId == null ? null : String.valueOf(appId);
        if (callback != null)
            m_callbacks.add(callback);
    }

    public static Session getActiveSession()
    {
        return s_active;
    }

    public static void setActiveSession(Session session)
    {
        s_active = session;
    }

    /**
     * Opens a new active session from the cached token; without one, shows the login screen when
     * allowLoginUI is set, or else returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
    {
        if (s_cachedToken == null && !allowLoginUI)
            return null;
        Session session = new Session(activity, callback);
        setActiveSession(session);
        if (s_cachedToken != null)
        {
            session.m_token = s_cachedToken;
            session.m_permissions = new ArrayList<String>(s_cachedPermissions);
            session.setState(SessionState.OPENED, null);
        }
        else
        {
            session.m_state = SessionState.OPENING;
            session.showScreen(activity, BASIC);
        }
        return session;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_CODE || m_pending == null)
            return false;
        List<String> asked = m_pending;
        m_pending = null;
        boolean login = m_state == SessionState.OPENING;
        if (resultCode != Activity.RESULT_OK)
        {
            setState(login ? SessionState.CLOSED_LOGIN_FAILED : m_state,
                    new FacebookOperationCanceledException("User canceled."));
            return true;
        }
        if (login)
            m_token = UUID.randomUUID().toString();
        for (String permission : asked)
            if (!m_permissions.contains(permission))
                m_permissions.add(permission);
        s_cachedToken = m_token;
        s_cachedPermissions = new ArrayList<String>(m_permissions);
        setState(login ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        return true;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request)
    {
        // Read and publish permissions are not told apart here, whereas the SDK throws
        // FacebookException when a read request names a publish permission.
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request)
    {
        requestNewPermissions(request);
    }

    public void close()
    {
        // A session still OPENING goes to CLOSED here, whereas the SDK's close gives
        // CLOSED_LOGIN_FAILED for a login that has not finished.
        if (m_state != SessionState.CLOSED && m_state != SessionState.CLOSED_LOGIN_FAILED)
            setState(SessionState.CLOSED, null);
    }

    public void closeAndClearTokenInformation()
    {
        s_cachedToken = null;
        s_cachedPermissions = null;
        close();
    }

    public static void saveSession(Session session, Bundle bundle)
    {
        bundle.putString(KEY_TOKEN, session.m_token);
        bundle.putString(KEY_STATE, session.m_state.name());
        bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.m_permissions));
    }

    /** The caching strategy is not stood in (the cache is in memory); callers pass null. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle)
    {
        if (bundle.getString(KEY_STATE) == null)
            return null;
        Session session = new Session(context, callback);
        session.m_token = bundle.getString(KEY_TOKEN);
        session.m_state = SessionState.valueOf(bundle.getString(KEY_STATE));
        session.m_permissions = bundle.getStringArrayList(KEY_PERMISSIONS);
        return session;
    }

    public SessionState getState()
    {
        return m_state;
    }

    public List<String> getPermissions()
    {
        return new ArrayList<String>(m_permissions);
    }

    public String getApplicationId()
    {
        return m_applicationId;
    }

    boolean isOpened()
    {
        return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
    }

    private void requestNewPermissions(NewPermissionsRequest request)
    {
        // There is no check that the session is open, unlike the SDK, which throws
        // UnsupportedOperationException when new permissions are asked of a session that is not
        // open.
        if (!m_permissions.containsAll(request.m_permissions))
            showScreen(request.m_activity, request.m_permissions);
    }

    private void showScreen(Activity activity, List<String> permissions)
    {
        m_pending = permissions;
        activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.LoginActivity"), REQUEST_CODE);
    }

    private void setState(final SessionState state, final Exception exception)
    {
        m_state = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(m_callbacks))
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }
}
