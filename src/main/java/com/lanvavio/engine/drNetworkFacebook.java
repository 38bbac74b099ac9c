package com.lanvavio.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for interfacing with Facebook.
 */
public class drNetworkFacebook
{
    /**
     * These are the values returned by getResult(). Every request method resets the result to
     * RESULT_Ok when it starts, and its callback then overwrites it.
     */
    public static final int RESULT_Ok                   = 0;
    public static final int RESULT_Failed               = 1;
    public static final int RESULT_Cancelled            = 2;
    public static final int RESULT_NoPublishPermission  = 3;

    /**
     * Used by readFriends() and sendRequest(). For sendRequest(), they map to the "filters" values
     * "all", "app_users" and "app_non_users".
     */
    public static final int FILTER_All                  = 0;
    public static final int FILTER_HasApp               = 1;
    public static final int FILTER_NotHasApp            = 2;
    
    /**
     * When false, elLog() writes nothing. elLogError() always logs.
     */
    private static final boolean s_verbose  = false;

    private static final List<String> BASIC_PERMISSIONS = Arrays.asList("public_profile");

    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * The current instance of this class.
     */
    public static drNetworkFacebook s_this = null;
    
    /**
     * The activity that we're running in.
     */
    public static Activity s_activity = null;
    
    /**
     * Whether we're waiting on a publish permission request to return.
     */
    private static boolean sm_waitingOnPublish = false;

    /**
     * The return code for various operations.
     */
    private int m_result = RESULT_Ok;

    /**
     * Whether the user is logged in or not.
     */
    private boolean m_isLoggedIn = false;

    /**
     * Whether the user has publish permissions.
     */
    private boolean m_hasPublishPermission = false;

    /**
     * Whether we are busy with some async operation.
     */
    private boolean m_busy = false;
    
    /**
     * Whether we are busy opening the session. This can possibly fail anywhere in
     * the callback chain, thus we have it here.
     */
    private boolean m_busyOpening = false;

    /**
     * User info fields.
     */
    private String m_userId     = "";
    private String m_fullName   = "";
    private String m_firstName  = "";
    private String m_lastName   = "";
    private String m_gender     = "";

    /**
     * Pending requests to the user with the app.
     */
    private String[] m_appRequests_ids          = null;
    private String[] m_appRequests_params       = null;
    private String[] m_appRequests_from_names   = null;
    private String[] m_appRequests_from_ids     = null;
    private String[] m_appRequests_messages     = null;
    
    /**
     * The user's friends, as filtered by readFriends().
     */
    private String[] m_userIds      = null;
    private String[] m_userNames    = null;
    
    /**
     * The Facebook session status callback instance.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * The image download task.
     */
    private DownloadImageTask m_downloadTask    = null;
    
    /**
     * Buffer for the downloaded image (ARGB).
     */
    private int[] m_downloadedImage = null;
    
    /**
     * Scores for all friends playing the app.
     */
    private String[] m_scores_ids       = null;
    private String[] m_scores_names     = null;
    private int[]    m_scores_scores    = null;

    /**
     * Helper to set the activity that we're running in.
     */
    public static void setActivity(Activity _activity)
    {
        // Every other method uses this activity. It must be set before any of them are called.
        s_activity = _activity;
    }
    
    /**
     * Static helper to handle the onActivityResult callback from the app.
     */
    public static boolean onActivityResult(int _requestCode, int _resultCode, Intent _data)
    {
        // The activity must forward its results here, or login and permission flows started
        // through the SDK never complete. Without an active session, this returns false so the app
        // can handle the result itself.
        Session session = Session.getActiveSession();
        if (session != null)
        {
            return session.onActivityResult(s_activity, _requestCode, _resultCode, _data);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Static helper to handle the onSaveInstanceState callback from the app.
     */
    public static void onSaveInstanceState(Bundle _state)
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            elLog("Saving session to bundle.");
            Session.saveSession(session, _state);
        }
    }
    
    /**
     * Static helper to handle the onCreate callback from the app. Restores any 
     * FB session that was saved in the supplied bundle.
     */
    public static void onCreate(Bundle _state)
    {
        if (_state != null)
        {
            // Uses s_activity, so setActivity() must be called before onCreate().
            Session session = Session.restoreSession(s_activity, null, null, _state);
            if (session != null)
            {
                elLog("Restored session from bundle, state: " + session.getState());
                Session.setActiveSession(session);
            }
        }
    }
    
    /**
     * Attempts to open the Facebook session from a cached token, if no session
     * is active yet.
     * @return true if a session was opened from a cached token, false otherwise
     *         (including when a session was already active).
     */
    public boolean open()
    {
        elLog("open:Called");
        // This is the only place s_this is assigned. The session status callback depends on it.
        s_this = this;
        Session session = Session.getActiveSession();
        if (session == null)
        {
            // Passing false means no login UI is shown. A null return means no session could be
            // opened silently, so the caller has to use login().
            session = Session.openActiveSession(s_activity, false, statusCallback);
            if (session != null)
            {
                elLog("Opened session from cached token");
                // This stays set until the status callback reaches a terminal branch, and isBusy()
                // reports true in the meantime.
                m_busyOpening = true;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            elLog("Session already active");
        }
        return false;
    }
    
    /**
     * Attempts to close the Facebook session.
     */
    public void close()
    {
        elLog("close:Called");
        Session session = Session.getActiveSession();
        if (session != null)
        {
            session.close();
            Session.setActiveSession(null);
        }
    }

    /**
     * Returns true if the Facebook app is installed on this device.
     */
    public boolean isAppInstalled()
    {
        elLog("isAppInstalled:Called");
        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and this
            // method relies on that to return false.
            s_activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            elLog("Facebook app is installed!");
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            elLog("Facebook app is not installed!");
        }
        return false;
    }

    /**
     * Called by the user to attempt a login request. 
     */
    public void login()
    {
        elLog("login:Called");
        m_result = RESULT_Ok;
        Session.openActiveSession(s_activity, true, statusCallback);
    }

    /**
     * Called by the user to logout.
     */
    public void logout()
    {
        elLog("logout:Called");
        Session session = Session.getActiveSession();
        // Requires an active session. The cached token is cleared too, so a later open() cannot
        // restore it silently.
        session.closeAndClearTokenInformation();
        m_isLoggedIn = false;
        m_result = RESULT_Ok;
    }
    
    /**
     * Requests publish permissions.
     */
    public void requestPublishPermissions()
    {
        elLog("requestPublishPermissions:Called");
        Session session = Session.getActiveSession();
        // Requires an active session. If publish_actions is already held, the flag is set without
        // a round trip and no callback will follow.
        if (session.getPermissions().contains("publish_actions"))
        {
            m_hasPublishPermission = true;
        }
        else
        {
            // This flag makes the next status callback mark publish permission as held, unless the
            // request fails or is cancelled.
            sm_waitingOnPublish = true;
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest(s_activity, PUBLISH_PERMISSIONS)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Called by the user to attempt to post to the user's feed. 
     */
    public void postToFeed(String _message, String _url)
    {
        elLog("postToFeed:Called - '" + _message + "', '" + _url + "'");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;
        
        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during postToFeed(): '" + error.getErrorMessage() + "'");
                    // A permission error gets its own code so the caller can respond with
                    // requestPublishPermissions() instead of treating it as a general failure.
                    if (error.getCategory() == FacebookRequestError.Category.PERMISSION)
                    {
                        setResult(RESULT_NoPublishPermission);
                    }
                    else
                    {
                        setResult(RESULT_Failed);
                    }
                }
                else
                {
                    elLog("postToFeed() succeeded.");
                }
                m_busy = false;
            }
        };

    	Bundle params = new Bundle(); 
    	params.putString("name", _message);
    	params.putString("link", _url);
    	params.putString("picture", "http://www.game.example/img/logo.png");
    	// This uses the session that was active when the method was called, not whichever one is
    	// active when the request runs.
    	final Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);
    	
    	// RequestAsyncTask is an AsyncTask, so it is created and executed on the UI thread. The
    	// Request and session are captured beforehand on the calling thread.
    	s_activity.runOnUiThread(new Runnable()
    	{
    	    @Override
    	    public void run()
    	    {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
    	    }
    	});
    }
    
    /**
     * Sends a request or invitation to a user or set of users. 'filters' is ignored if
     * _userIDs is non-empty.
     *  @param _message Required message
     *  @param _params Optional parameter string - set to null to not use
     *  @param _userIDs The recipient userIDs (null=not used)
     *  @param _filter The allowable set for picking recipients
     *  @param _frictionless Makes this request frictionless for users who have previously accepted such requests.
     */
    public void sendRequest(
            String _message, 
            String _params,
            String[] _userIDs, 
            int _filter, 
            boolean _frictionless)
    {
        elLog("sendRequest:Called");
        m_busy = true;
        m_result = RESULT_Ok;
        
        Bundle params = new Bundle();
        params.putString("message", _message);
        params.putString("data", _params);
        // Filters only apply when no recipients were given. A _filter value outside FILTER_* adds
        // no "filters" parameter.
        if (_userIDs == null || _userIDs.length == 0)
        {
            if (_filter == FILTER_All)
                params.putString("filters", "all");
            else if (_filter == FILTER_HasApp)
                params.putString("filters", "app_users");
            else if (_filter == FILTER_NotHasApp)
                params.putString("filters", "app_non_users");
        }
        else
        {
            // For example, {"12", "34"} becomes "12,34".
            params.putString("to", TextUtils.join(",", _userIDs));
        }
        if (_frictionless)
        {
            // The flag is sent only when requested. When it is false, the parameter is left out
            // entirely rather than set to "0".
            params.putString("frictionless", "1");
        } 
        
        // This does not block. The result arrives later through the dialog's completion listener.
        showDialogWithoutNotificationBar("apprequests", params);
    }
    
    /**
     * Reads outstanding app requests for the user. Upon completion, the data
     * can be retrieved by getAppRequests*.
     */
    public void readAppRequests()
    {
        elLog("readAppRequests:Called");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;

        // Old results are cleared first, so callers never see data from an earlier read while this
        // one is pending or after it fails.
        resetAppRequests();
        
        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during readAppRequests(): '" + error.getErrorMessage() + "'");
                    setResult(RESULT_Failed);
                }
                else
                {
                    elLog("readAppRequests() succeeded!");
                    GraphObject obj = response.getGraphObject();
                    try
                    {
                        if (obj.getProperty("data") != null)
                        {
                            JSONArray dataArray = obj.getInnerJSONObject().getJSONArray("data");
                            int num_requests = dataArray.length();
                            elLog("Num requests = " + num_requests);

                            // The five arrays run in parallel: index i across all of them
                            // describes the same request. If the response has no "data", they stay
                            // null rather than empty.
                            m_appRequests_ids = new String[num_requests];
                            m_appRequests_params = new String[num_requests];
                            m_appRequests_from_names = new String[num_requests];
                            m_appRequests_from_ids = new String[num_requests];
                            m_appRequests_messages = new String[num_requests];

                            for (int i=0; i<num_requests; i++)
                            {
                                JSONObject req = dataArray.getJSONObject(i);
                                String id = req.getString("id");
                                String data = "";
                                // A request without its own "data" is stored as an empty string,
                                // so the params array never holds null for a parsed entry.
                                if (req.has("data"))
                                    data = req.getString("data");
                                String message = req.getString("message");
                                JSONObject from = req.getJSONObject("from");
                                String from_id = from.getString("id");
                                String from_name = from.getString("name");

                                m_appRequests_ids[i] = id;
                                m_appRequests_params[i] = data;
                                m_appRequests_from_names[i] = from_name;
                                m_appRequests_from_ids[i] = from_id;
                                m_appRequests_messages[i] = message;
                            }

                            elLog("Parsed " + num_requests + " app requests successfully.");
                        }
                    }
                    catch (JSONException e)
                    {
                        // Somethings wrong, clear out the arrays and set result.
                        elLogError("Exception parsing app requests! " + e.toString());
                        setResult(RESULT_Failed);
                        // Any malformed entry discards everything parsed so far, so the arrays are
                        // never partly filled.
                        resetAppRequests();
                    }
                }
                m_busy = false;
            }
        };
        
        final Request request = Request.newGraphPathRequest(session, "me/apprequests", callback);
        
        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * Deletes the supplied app request.
     * @param _id ID of the request to delete.
     */
    public void deleteAppRequest(String _id)
    {
        elLog("deleteAppRequest:Called");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;

        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during deleteAppRequest(): '" + error.getErrorMessage() + "'");
                    setResult(RESULT_Failed);
                }
                else
                {
                    elLog("deleteAppRequest() succeeded!");
                }
                m_busy = false;
            }
        };

        final Request request = Request.newDeleteObjectRequest(session, _id, callback);
        
        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * Reads the user's friends, filtered by whether they have the app installed as set by _filter.
     * On completion, the resulting data can be retrieved by getUserIds() and getUserNames() below.
     * @param _filter The filter to use (one of FILTER_*).
     */
    public void readFriends(int _filter)
    {
        elLog("readFriends:Called");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;
        m_userIds = null;
        m_userNames = null;
        
        // This is copied into a final local so the anonymous callback can read it.
        final int filter = _filter;

        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during readFriends(): '" + error.getErrorMessage() + "'");
                    setResult(RESULT_Failed);
                }
                else
                {
                    elLog("readFriends() succeeded!");
                    GraphObject obj = response.getGraphObject();
                    try
                    {
                        if (obj.getProperty("data") != null)
                        {
                            JSONArray dataArray = obj.getInnerJSONObject().getJSONArray("data");
                            int num_friends = dataArray.length();
                            List<String> ids = new ArrayList<String>();
                            List<String> names = new ArrayList<String>();

                            for (int i=0; i<num_friends; i++)
                            {
                                JSONObject user = dataArray.getJSONObject(i);
                                // A friend without an "installed" field counts as not having the
                                // app. For example, with FILTER_NotHasApp, friends
                                // {installed:true} and {} yield only the second.
                                boolean hasApp = (user.has("installed") && user.getBoolean("installed"));

                                if ((filter == FILTER_All) || 
                                    (filter == FILTER_HasApp && hasApp) ||
                                    (filter == FILTER_NotHasApp && !hasApp))
                                {
                                    String id = user.getString("id");
                                    String name = user.getString("name");
                                    ids.add(id);
                                    names.add(name);
                                }
                            }

                            // The id and name arrays run in parallel and share the same length. If
                            // no "data" is returned, or parsing fails, both stay null, because
                            // they were cleared at the start.
                            m_userIds = ids.toArray(new String[ids.size()]);
                            m_userNames = names.toArray(new String[names.size()]);
                            
                            elLog("Parsed " + m_userIds.length + " friends successfully.");
                        }
                    }
                    catch (JSONException e)
                    {
                        // Somethings wrong, set result.
                        elLogError("Exception parsing friends with app! " + e.toString());
                        setResult(RESULT_Failed);
                    }
                }
                m_busy = false;
            }
        };
        
        Bundle params = new Bundle();
        // Only the fields the filter and the output need are requested. The id is still read from
        // each entry below.
        params.putString("fields", "installed,name");
        final Request request = new Request(session, "me/friends", params, HttpMethod.GET, callback);
        
        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * Downloads a user's profile pic. On completion, you have to pull the pixel data
     * out by calling getDownloadedImage().
     * @param _userId The ID of the user
     * @param _width The desired width
     * @param _height The desired height
     */
    public void downloadProfileImage(String _userId, int _width, int _height)
    {
        elLog("downloadProfileImage:Called");
        m_busy = true;
        m_result = RESULT_Ok;
        // The previous image is cleared, so getDownloadedImage() returns null until the new
        // download has been collected through isBusy().
        m_downloadedImage = null;
        
        try
        {
            String urlString = "http://graph.facebook.com/" + _userId + "/picture?width=" + 
                    _width + "&height=" + _height;
            URL bitmapURL = new URL(urlString);
            m_downloadTask = new DownloadImageTask(_width, _height);
            m_downloadTask.execute(bitmapURL);
        }
        catch (Exception e)
        {
            elLogError("Exception downloading profile pic! " + e.toString());
            m_downloadTask = null;
            m_busy = false;
            m_result = RESULT_Failed;
        }
    }

    /**
     * Posts the user's score for this app.
     * @param _score The user's score.
     */
    public void postScore(int _score)
    {
        elLog("postScore:Called");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;

        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during postScore(): '" + error.getErrorMessage() + "'");
                    if (error.getCategory() == FacebookRequestError.Category.PERMISSION)
                    {
                        // As with postToFeed(), a permission error is reported as
                        // RESULT_NoPublishPermission so the caller can request publish rights and
                        // retry.
                        setResult(RESULT_NoPublishPermission);
                    }
                    else
                    {
                        setResult(RESULT_Failed);
                    }
                }
                else
                {
                    elLog("postScore() succeeded.");
                }
                m_busy = false;
            }
        };
        
        Bundle params = new Bundle();
        // Sent as an int, so scores are limited to the Java int range.
        params.putInt("score", _score);
        final Request request = new Request(session, "me/scores", params,
                HttpMethod.POST, callback);
        
        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * Reads the scores for all the users who have this app. On completion, the resulting data 
     * can be retrieved by getScores*() below.
     */
    public void readScores()
    {
        elLog("readScores:Called");
        final Session session = Session.getActiveSession();
        m_busy = true;
        m_result = RESULT_Ok;
        // Only the friend ids are cleared here. Earlier scores stay readable until this response
        // either replaces them or fails to parse.
        m_userIds = null;
        
        final Request.Callback callback = new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    elLogError("Error during readScores(): '" + error.getErrorMessage() + "'");
                    setResult(RESULT_Failed);
                }
                else
                {
                    elLog("readScores() succeeded!");
                    GraphObject obj = response.getGraphObject();
                    try
                    {
                        if (obj.getProperty("data") != null)
                        {
                            JSONArray dataArray = obj.getInnerJSONObject().getJSONArray("data");
                            int num_friends = dataArray.length();
                            // The three score arrays run in parallel, one entry per element of
                            // "data", kept in response order.
                            m_scores_ids    = new String[num_friends];
                            m_scores_names  = new String[num_friends];
                            m_scores_scores = new int[num_friends];

                            for (int i=0; i<num_friends; i++)
                            {
                                JSONObject entry = dataArray.getJSONObject(i);
                                JSONObject user = entry.getJSONObject("user");
                                String id = user.getString("id");
                                String name = user.getString("name");
                                int score = entry.getInt("score");
                                
                                m_scores_ids[i]     = id;
                                m_scores_names[i]   = name;
                                m_scores_scores[i]  = score;
                            }

                            elLog("Parsed " + m_scores_ids.length + " scores successfully.");
                        }
                    }
                    catch (JSONException e)
                    {
                        // Somethings wrong, clear out the arrays and set result.
                        elLogError("Exception parsing scores! " + e.toString());
                        // On a parse error all three are nulled together, so callers never see a
                        // mix of new and old entries.
                        m_scores_ids    = null;
                        m_scores_names  = null;
                        m_scores_scores = null;
                        setResult(RESULT_Failed);
                    }
                }
                m_busy = false;
            }
        };
        
        // Scores are read for the whole app, not for the user. The path is the application id
        // followed by "/scores".
        String graphPath = session.getApplicationId() + "/scores";
        final Request request = Request.newGraphPathRequest(session, graphPath, callback);
        
        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }
    
    /**
     * Returns true while an async operation is in progress.
     * When false, use isLoginComplete() to check the result of a login operation.
     */
    public boolean isBusy()
    {
        // Polling is what collects a profile image. While a download task exists, this reports
        // busy until the task has finished, and m_busy and m_busyOpening are not consulted.
        // getDownloadedImage() stays null until this method has been called at least once after
        // the task finished.
        boolean isBusy = true;
        if (m_downloadTask == null)
        {
            isBusy = m_busy || m_busyOpening;
        }
        else
        {
            if (m_downloadTask.getStatus() == DownloadImageTask.Status.FINISHED)
            {
                elLog("Image download complete.");
                // The pixel array is handed over here and the task reference is dropped, so the
                // next call falls back to the m_busy / m_busyOpening check.
                m_downloadedImage = m_downloadTask.m_pixels;
                m_downloadTask = null;
                m_busy = false;
                isBusy = false;
            }
        }
        return isBusy;
    }
    
    /**
     * Returns true if the initial login has completed, either successfully or
     * unsuccessfully.
     */
    public boolean isLoginComplete()
    {
        // Any non-Ok result counts as a finished login. For this to mean the login itself ended,
        // m_result must be RESULT_Ok when the login starts, so login() resets it, as logout() and
        // the request methods do.
        return m_isLoggedIn || (m_result != RESULT_Ok);
    }

    /**
     * Returns true if the user is logged in.
     */
    public boolean isLoggedIn()
    {
        return m_isLoggedIn;
    }

    /**
     * Returns true if the user has publish permissions.
     */
    public boolean hasPublishPermission()
    {
        return m_hasPublishPermission;
    }

    /**
     * Returns the result code of the last request. Set back to RESULT_Ok
     * upon beginning a new request.
     */
    public int getResult()
    {
        return m_result;
    }

    public String getUserId()     { return m_userId; }
    public String getFullName()   { return m_fullName; }
    public String getFirstName()  { return m_firstName; }
    public String getLastName()   { return m_lastName; }
    public String getGender()     { return m_gender; }
    public String[] getAppRequestsIds()         { return m_appRequests_ids; }
    public String[] getAppRequestsParams()      { return m_appRequests_params; }
    public String[] getAppRequestsFromNames()   { return m_appRequests_from_names; }
    public String[] getAppRequestsFromIds()     { return m_appRequests_from_ids; }
    public String[] getAppRequestsMessages()    { return m_appRequests_messages; }

    public String[] getUserIds()                { return m_userIds; }
    public String[] getUserNames()              { return m_userNames; }
    
    public int[] getDownloadedImage()   { return m_downloadedImage; }
    
    public String[] getScoresIds()      { return m_scores_ids; }
    public String[] getScoresNames()    { return m_scores_names; }
    public int[] getScoresScores()      { return m_scores_scores; }
    
    /**
     * Sets the logged in status.
     */
    public void setLoggedIn(boolean _loggedIn)
    {
        m_isLoggedIn = _loggedIn;
    }

    /**
     * Sets the result code.
     */
    public void setResult(int _result)
    {
        m_result = _result;
    }
    
    /**
     * Sets whether we have publish permission
     */
    public void setHasPublishPermission(boolean _hasPerm)
    {
        m_hasPublishPermission = _hasPerm;
    }

    /**
     * Sets the user info. Called when the request to Facebook completes with valid user info.
     */
    public void setUserInfo(String _id, String _fullName, String _firstName, String _lastName, String _gender)
    {
        m_userId    = _id;
        m_fullName  = _fullName;
        m_firstName = _firstName;
        m_lastName  = _lastName;
        m_gender    = _gender;
    }
    
    /**
     * Helper to show a dialog that is FULLSCREEN. So the notification bar is
     * NOT VISIBLE.
     * @param action The action to supply to the WebDialog.Builder
     * @param params The params to supply to the WebDialog.Builder
     */
    private void showDialogWithoutNotificationBar(String action, Bundle params)
    {
        final String finalAction = action;
        final Bundle finalParams = params;
        // The WebDialog is built and shown on the UI thread. The action and params are copied into
        // finals so the Runnable can capture them.
        s_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                WebDialog dialog = new WebDialog.Builder(
                        s_activity, 
                        Session.getActiveSession(), 
                        finalAction,
                        finalParams)
                .setOnCompleteListener(new WebDialog.OnCompleteListener()
                {
                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        if (error != null)
                        {
                            elLogError("Got dialog exception: " + error.toString());
                            if (error instanceof FacebookOperationCanceledException)
                            {
                                // Cancellation is reported separately from failure, so the caller
                                // can tell whether the user backed out or the request actually
                                // failed.
                                m_result = RESULT_Cancelled;
                            }
                            else
                            {
                                m_result = RESULT_Failed;
                            }
                        }
                        else if (values.getString("request") == null)
                        {
                            // The dialog completed without an error but returned no "request" id.
                            // This is treated as the user closing it without sending.
                            m_result = RESULT_Cancelled; 
                        }
                        else
                        {
                            m_result = RESULT_Ok;
                        }
                        // This is the only place sendRequest()'s busy state ends. If the dialog
                        // never completes, isBusy() stays true.
                        m_busy = false;
                    }
                })
                .build();
    
                // The fullscreen flag is set before show(), so the dialog opens with the
                // notification bar hidden.
                Window dialog_window = dialog.getWindow();
                dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.show();
            }
        });
    }

    /**
     * Resets app requests info.
     */
    private void resetAppRequests()
    {
        m_appRequests_ids = null;
        m_appRequests_params = null;
        m_appRequests_from_names = null;
        m_appRequests_from_ids = null;
        m_appRequests_messages = null;
    }
    
    /**
     * Helper to log to android.
     * @param _text
     */
    private static void elLog(String _text)
    {
        if (s_verbose)
        {
            Log.d("Facebook", _text);
        }
    }

    /**
     * Helper to log error to android.
     * @param _text
     */
    private static void elLogError(String _text)
    {
        Log.e("Facebook", _text);
    }

    /**
     * Private class to hold the Session.StatusCallback instance.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
        /**
         * Whether we are fetching user data.
         */
        private boolean m_fetchingUserData = false;
        
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // The callback reports to s_this, not to the instance that owns it. s_this is assigned
            // only in open(), so open() must run before login() or any permission request can
            // trigger this callback.
            drNetworkFacebook parentObject = s_this;
            
            elLog("SESSION STATE CHANGE CALLBACK! State = " + state + ", perms = " + session.getPermissions());
            parentObject.setHasPublishPermission(session != null && 
                    session.getPermissions().contains("publish_actions"));
            // The first state change after requestPublishPermissions() clears the flag and marks
            // publish permission as held unless the request failed or was cancelled.
            if (sm_waitingOnPublish)
            {
                parentObject.setHasPublishPermission(exception == null);
                sm_waitingOnPublish = false;
            }
            
            if (exception != null)
            {
                elLogError("State change callback got exception: " + exception.toString());
                if (exception instanceof FacebookOperationCanceledException)
                {
                    parentObject.setResult(RESULT_Cancelled);
                }
                else
                {
                    parentObject.setResult(RESULT_Failed);
                }
                parentObject.setLoggedIn(false);
                // A failed or cancelled transition also ends the opening phase, so isBusy() does
                // not stay true forever.
                m_busyOpening = false;
            }
            else if (session.getState().equals(SessionState.OPENED) && !m_fetchingUserData)
            {
                // This guard stops a second me-request being issued while one is in flight.
                // Without it, a repeated OPENED callback could issue duplicate user-data requests.
                m_fetchingUserData = true;
                elLog("State = opened; requesting read permissions...");
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(s_activity, BASIC_PERMISSIONS);
                session.requestNewReadPermissions(newPermissionsRequest);
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() 
                {
                    public void onCompleted(GraphUser user, Response response) 
                    {
                        elLog("Got user data");
                        
                        // The result callback runs later, so it reads s_this again at that point
                        // rather than using the value captured when the session opened.
                        drNetworkFacebook parentObject = s_this;
                        
                        if (user != null)
                        {
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            String id = graphResponse.optString("id");
                            String fullName = user.getName();
                            String firstName = user.getFirstName();
                            String lastName = user.getLastName();
                            String gender = graphResponse.optString("gender");
                            
                            elLog("id = '" + id + "', name='" + fullName + "' ('" + firstName + "' + '" + lastName + "'), gender = '" + gender + "'");
                            
                            parentObject.setUserInfo(id, fullName, firstName, lastName, gender);
                            parentObject.setResult(RESULT_Ok);
                        }
                        else
                        {
                            elLogError("User is null!");
                            parentObject.setResult(RESULT_Failed);
                        }
                        
                        m_fetchingUserData = false;
                        // Logged-in is set even when no user data came back. Callers tell the two
                        // cases apart through getResult(). Clearing m_busyOpening here is what
                        // ends the busy state that open() started.
                        parentObject.setLoggedIn(true);
                        m_busyOpening = false;
                    }
                });
                elLog("Requesting user data (async)...");
                request.executeAsync();
            }
            else if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
            {
                elLogError("Session state changed to CLOSED_LOGIN_FAILED!");
                parentObject.setResult(RESULT_Failed);
                parentObject.setLoggedIn(false);
                m_fetchingUserData = false;
                m_busyOpening = false;
            }
            else if (session.getState().equals(SessionState.CLOSED))
            {
                parentObject.setLoggedIn(false);
                m_fetchingUserData = false;
                m_busyOpening = false;
            }
        }
    }
    
    /**
     * Private class for downloading an image from a URL and returning
     * ARGB pixel data, scaled to the desired dimensions.
     */
    private class DownloadImageTask extends AsyncTask<URL, Void, Integer>
    {
        /**
         * Desired destination dims.
         */
        private final int m_width, m_height;

        /**
         * The resulting pixels. We can't allocate them until 
         * the async task completes, so let the wrapping class have a
         * reference to it.
         */
        public int[] m_pixels;
        
        /**
         * Constructor to setup dims, leaves pixels array null until
         * download starts.
         */
        public DownloadImageTask(int _width, int _height)
        {
            m_width = _width;
            m_height = _height;
            m_pixels = null;
        }
        
        /**
         * Always returns 0. The real result is m_pixels, which is null if the stream, decode or
         * scaling threw. isBusy() reads it only after the status is FINISHED.
         */
        @Override
        protected Integer doInBackground(URL... _urls)
        {
            try
            {
                // Always convert to ARGB_8888 and scale to the requested size.
                InputStream in = _urls[0].openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
                {
                    bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
                }
                // Scaling only happens when the decoded size differs from the requested size, so
                // the buffer below always matches m_width by m_height.
                if (bmp.getWidth() != m_width || bmp.getHeight() != m_height)
                {
                    bmp = Bitmap.createScaledBitmap(bmp, m_width, m_height, true);
                }
                // One int per pixel, packed as ARGB, in row order with a stride of m_width. For
                // example, 64x48 gives 3072 ints, and pixel (x, y) is at y * 64 + x.
                m_pixels = new int[m_width * m_height];
                bmp.getPixels(m_pixels, 0, m_width, 0,0, m_width, m_height);
            }
            catch (Exception e)
            {
                m_pixels = null;
            }
            return 0;
        }
    }
}
