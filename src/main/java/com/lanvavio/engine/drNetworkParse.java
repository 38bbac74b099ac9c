/*
 * Wraps a Parse backend behind a polled, flag-based API. Each request starts asynchronous work and
 * returns at once; callers then poll isActionInProgress, wasActionSuccessfull and
 * getActionErrorString, and those three are the shared state that every callback writes. Remote
 * records are kept locally in a map keyed by integer handles taken from one counter, and finds
 * append their results there under fresh handles listed in a lookup list. Pushes that arrive
 * through onReceive queue in a static list that is read from the front. Twitter calls send signed
 * HTTP requests on worker threads, files are stored as ParseFile data referenced from FileData
 * rows keyed by name and username, and open() must run first because it creates the collections.
 */
package com.lanvavio.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.caldalix.wrc2014.MainWindow;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.parse.SignUpCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;


/**
 * The main class that handles interaction with Parse.
 * 
 */

public class drNetworkParse extends BroadcastReceiver {

    /**
     * One received push, holding the "alert" text in data and the "payload" text, queued in
     * s_notificationList until the caller removes it.
     */
    class NotificationData {
        public NotificationData( String _data, String _payload ) {
            data = _data;
            payload = _payload;
        }

        String data;
        String payload;
    }

    /**
     * Next local handle to hand out. It starts at 0 as an int default and is bumped by makeObject
     * and once per find result, and open() does not reset it, so handles within one instance do
     * not repeat.
     */
    private int                 m_lastObjectId;
    /**
     * Count of commitObject and eraseObject calls still waiting for their callback. It is separate
     * from m_isActionInProgress, so commits neither block nor are blocked by the guarded actions.
     */
    private int                 m_pendingCommitCount;
    /**
     * Local handle to ParseObject. Nothing here ever removes an entry, including after
     * eraseObject, so handles from earlier queries stay readable.
     */
    private HashMap<Integer, ParseObject>
                                m_objects;
    /**
     * Handles of the most recent find's results, in the order the query returned them. A find
     * clears it only after passing the in-progress guard.
     */
    private ArrayList<Integer>  m_lastQueryObjectLookup;
    /**
     * Busy flag, set before dispatch and cleared in the callback. signup, login, both finds,
     * signupViaTwitter and uploadFile return early while it is set; the other actions set it
     * without checking.
     */
    private boolean             m_isActionInProgress;
    /**
     * Outcome of whichever operation finished last. Overlapping operations overwrite each other,
     * so read it only after isActionInProgress turns false for a single action.
     */
    private boolean             m_wasActionSuccessfull;
    /**
     * Text of the latest failure. Success paths do not clear it, so it is meaningful only when
     * wasActionSuccessfull is false.
     */
    private String              m_actionError;
    /**
     * Static so the instance Android creates for each broadcast and the instance the caller polls
     * share one queue. It is created only in open(), which replaces any existing list.
     */
    private static ArrayList<NotificationData>  s_notificationList;
    /**
     * Activity used as the push callback context and as the host for the Twitter and Facebook
     * login and link flows, which run on its UI thread.
     */
    private static Activity     s_activity;
    /**
     * Bytes from the last successful downloadFile. It stays null until one succeeds and is
     * replaced only on success.
     */
    private byte []             m_parseFileData = null;

    /**
     * Gates elLog output; elError ignores it.
     */
    private static boolean      s_verbose     = true;
    /**
     * Gates the extra "Called" entry logs at the top of most methods.
     */
    private static boolean      s_trackFlow   = false;

    
    /**
     * Must be called before open(), because open() passes this activity to PushService, and before
     * any social call that posts to its UI thread.
     */
    public static void setActivity( Activity _activity ) {
        s_activity = _activity;
    }
    

    /**
     * Runs when a push broadcast arrives. The Data extra is parsed as JSON and its alert and
     * payload are queued. If either key is missing, getString throws JSONException, which is
     * logged, and nothing is queued for that push.
     */
    @Override
    public void onReceive( Context context, Intent intent ) {
        try {
            String action   = intent.getAction();
            String channel  = intent.getExtras().getString( "com.parse.Channel" );
            JSONObject json = new JSONObject( intent.getExtras().getString( "com.parse.Data" ) );

            elLog( "[drNetworkParse::onReceive] got action " + action
                   + " on channel " + channel + " with:" );
            // Both keys are required, and they are the ones sendPush writes. For example, data
            // {"alert":"Hi","payload":"42"} queues an entry with data "Hi" and payload "42".
            NotificationData nd = new NotificationData( json.getString("alert"), json.getString("payload") );
            s_notificationList.add( nd );
        }
        catch ( JSONException e ) {
            elLog( "[drNetworkParse::onReceive] JSONException: " + e.getMessage() );
        }
    }


    /**
     * The queue is read first-in first-out: check this, read the head with getNotificationData and
     * getNotificationPayload, then call removeNotification to move to the next entry.
     */
    public boolean hasNotifications() {
        return s_notificationList.size() > 0;
    }
    /**
     * Reads the head without removing it. On an empty queue get(0) throws
     * IndexOutOfBoundsException, so check hasNotifications first.
     */
    public String getNotificationData() {
        NotificationData nd = s_notificationList.get( 0 );
        return nd.data;
    }
    /**
     * Same head entry as getNotificationData, so both calls describe one push until
     * removeNotification runs.
     */
    public String getNotificationPayload() {
        NotificationData nd = s_notificationList.get( 0 );
        return nd.payload;
    }
    /**
     * The size check makes a call on an empty queue a no-op; otherwise the next-oldest push
     * becomes the head.
     */
    public void removeNotification() {
        if( s_notificationList.size() > 0 ) {
            s_notificationList.remove( 0 );
        }
    }

    /**
     * Called at the start, initializes variables and public api access.
     * @return	boolean
     */
    public boolean open() {
        // Allocates all per-instance state; every object, query and notification method
        // dereferences these collections.
        elLog( "[drNetworkParse::open] Called" );
        // Forgets outstanding commit counts from before open(), even though their callbacks will
        // still decrement the counter.
        m_pendingCommitCount = 0;
        m_lastQueryObjectLookup = new ArrayList<Integer>();
        // Replaces the static queue, so any notifications received before this call are discarded.
        s_notificationList      = new ArrayList<NotificationData>();
        m_objects = new HashMap<Integer, ParseObject>();
        // Uses s_activity as the context and routes pushes opened from the notification tray to
        // the MainWindow class.
        PushService.setDefaultPushCallback(s_activity, MainWindow.class);

		//Setup push
        ParseInstallation install = ParseInstallation.getCurrentInstallation();
        // These installation fields describe the device, for example "OS" set to the Android
        // release string and "Machine" set to manufacturer and model joined by a space.
        install.put("OS", Build.VERSION.RELEASE );
        install.put("Machine", Build.MANUFACTURER + " " + Build.MODEL );
        // The ISO 639-2 three-letter code in lower case, e.g. "eng" for an English locale.
        install.put("SysLang", Locale.getDefault().getISO3Language().toLowerCase() );
        // Saved with no callback, so open() returns true before the server has these fields and
        // whether or not the save succeeds.
        install.saveInBackground();

        return true;
    }


    /**
     * Request signing up with _username, _password, and _email to Parse
     */
    public void signup( String _username, String _password, String _email ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::signup] Called" );
        // An in-flight action makes this call do nothing, and it leaves no error text, so the
        // caller sees only the earlier action's result.
        if( m_isActionInProgress ) {
            elLog( "[drNetworkParse::signup] Another action already in progress. Aborting.." );
            return;
        }
        ParseUser user = new ParseUser();
        user.setUsername( _username );
        user.setPassword( _password );
        user.setEmail( _email );
        elLog( "[drNetworkParse::signup] un:" + _username );
        // Set only after the user object is built and just before dispatch. The callback clears it
        // last, so once polling sees false the success flag and error text are final.
        m_isActionInProgress = true;
        user.signUpInBackground(new SignUpCallback() {
        	public void done(ParseException _e) {
                if( _e == null ) {
                	m_wasActionSuccessfull = true;
                    elLog( "[drNetworkParse::signup::cb] DONE!" );
                }
                else {
                	m_wasActionSuccessfull = false;
                    // The exception's toString becomes the error text that getActionErrorString
                    // reports.
                    m_actionError = _e.toString();
                	elLog( "[drNetworkParse::signup::cb] FAILED:" + m_actionError );
                }
        		m_isActionInProgress = false;
            }
        });
	}


    /**
     * Request logging in as user ...
     */
    public void login( String _username, String _password ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::login] Called" );
        // Same guard as signup: a rejected call changes no state.
        if( m_isActionInProgress ) {
            elLog( "[drNetworkParse::login] Another action already in progress. Aborting.." );
            return;
        }
        elLog( "[drNetworkParse::login] un:" + _username );
        m_isActionInProgress = true;
        // The callback reports a user and an error; success needs no error and a non-null user.
        ParseUser.logInInBackground( _username, _password, new LogInCallback() {
            public void done( ParseUser _user, ParseException _e ) {
                if ( _e == null && _user != null ) {
                	m_wasActionSuccessfull = true;
                	elLog( "[drNetworkParse::login::cb] SUCCESS!" );
                    //Update push channel
                    ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                    ParseUser cUser = ParseUser.getCurrentUser();
                    // Each user gets a private push channel. For example, objectId "a1B2" gives
                    // "ch_a1B2", the name sendPush would target to reach that user's devices.
                    String chan = "ch_" + cUser.getObjectId();
                    //Remove any old channel(s)
                    List<String> channels = currentInstallation.getList( "channels" );
                    if( channels != null )
                        channels.remove( chan );
                    // Example: channels ["ch_x","ch_a1B2"] become ["ch_x"] after the removal, so
                    // "ch_x" is removed and saved first, and "ch_a1B2" is added only in that
                    // save's callback, which keeps the two updates in order.
                    if( channels != null && channels.size() > 0 ) {
                        elLog( "[drNetworkParse::login::done] Multiple channels!" );
                        currentInstallation.removeAll( "channels", channels );
                        currentInstallation.saveInBackground( new SaveCallback() {
                            public void done( ParseException _e ) {
                                if( _e == null ) {
                                    // Re-reads the installation and current user inside the nested
                                    // callback to rebuild the channel name at the moment of the
                                    // add.
                                    ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                    ParseUser cUser = ParseUser.getCurrentUser();
                                    String chan = "ch_" + cUser.getObjectId();
                                    // addUnique keeps a single copy of the channel in the list,
                                    // even if it is already present.
                                    currentInstallation.addUnique("channels", chan );
                                    currentInstallation.saveInBackground();
                                }
                                else {
                                    elLog( "[drNetworkParse::login::done] Channels update failed!!" + _e.toString() );
                                }
                            }
                        });
                    }
                    else {
                        // No other channels remain, so the user's channel is added directly;
                        // addUnique leaves a list that already holds it unchanged.
                        currentInstallation.addUnique("channels", chan );
                        currentInstallation.saveInBackground( new SaveCallback() {
                            public void done( ParseException _e ) {
                                if( _e == null ) {
                                    elLog( "[drNetworkParse::login::done] channels updated!" );
                                }
                                else {
                                    elLog( "[drNetworkParse::login::done] Channel update failed!!" + _e.toString() );
                                }
                            }
                        });
                    }
                }
                else if ( _user == null ) {
                    m_wasActionSuccessfull = false;
                    m_actionError = "Invalid username or password";
                    elLog( "[drNetworkParse::login::cb] Username or Pwd invalid" );
                }
                else {
                	m_wasActionSuccessfull = false;
                    m_actionError = _e.toString();
                	elLog( "[drNetworkParse::login::cb] FAILED:" + m_actionError );
                }
        		// Cleared before the channel saves above finish; their outcomes are only logged
        		// and never reach the success flag.
        		m_isActionInProgress = false;
            }
        });
    }


    /**
     * Request logging out for active user.
     */
    public void logout() {
        if( s_trackFlow ) elLog( "[drNetworkParse::logout] Called" );
        // Synchronous and leaves every status flag and the installation's channels as they were.
        ParseUser.logOut();
    }


    /**
     * Make new object of type _name. Returns an ID for the new object.
     */
    public int makeObject( String _name ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::makeObject] Called" );
        // Post-increment: if the counter is 3, this object gets handle 3 and the counter becomes
        // 4.
        int thisId = m_lastObjectId++;
        elLog( "[drNetworkParse::makeObject] thisID:" + thisId + " name:" + _name );
        // Exists only locally until commitObject saves it; until then it has no server objectId.
        ParseObject po = new ParseObject( _name );
        m_objects.put( thisId, po );
        return thisId;
    }


    /**
     * Updates an integer field _name in object with ID _objectId to value _val.
     */
    public void updateObject( int _objectId, String _name, int _val ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::updateObject] Called. ID:" + _objectId );
        // _objectId must be a handle from makeObject or a find result; an unknown handle gives
        // null here.
        ParseObject obj = m_objects.get( _objectId );
        // Changes only the local copy; nothing reaches the server until commitObject.
        obj.put( _name, _val );
    }


    /**
     * Updates a float field _name in object with ID _objectId to value _val.
     */
    public void updateObject( int _objectId, String _name, float _val ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::updateObject:flo] Called. ID:" + _objectId );
        // Same handle rule as the int overload; the float is stored as a boxed Float.
        ParseObject obj = m_objects.get( _objectId );
        obj.put( _name, _val );
    }


    /**
     * Updates a bool field _name in object with ID _objectId to value _val.
     */
    public void updateObject( int _objectId, String _name, boolean _val ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::updateObject:bool] Called. ID:" + _objectId );
        // Same handle rule as the int overload.
        ParseObject obj = m_objects.get( _objectId );
        obj.put( _name, _val );
    }


    /**
     * Updates a string field _name in object with ID _objectId to value _val.
     */
    public void updateObject( int _objectId, String _name, String _val ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::updateObject:str] Called. ID:" + _objectId );
        // Same handle rule as the int overload; a null _val is passed straight to put.
        ParseObject obj = m_objects.get( _objectId );
        obj.put( _name, _val );
    }


    /**
     * Commit object of ID _objectId's local changes to parse database.
     */
    public void commitObject( int _objectId ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::commitObject] Called. ID:" + _objectId );
        ParseObject obj = m_objects.get( _objectId );
        // Incremented before dispatch so areCommitsPending is true as soon as this returns. Two
        // quick commits take the count to 2, then 1 and 0 as each callback runs.
        m_pendingCommitCount++;
        obj.saveInBackground( new SaveCallback() {
            public void done( ParseException _e ) {
                m_pendingCommitCount--;
                // Commits are not guarded by m_isActionInProgress, so this flag reflects whichever
                // save or delete finished last.
                m_wasActionSuccessfull = _e == null;
                if( _e != null )
                    elLog( "[drNetworkParse::commitObject] Failed to delete object:" + _e.toString() );
            }
        });
    }


    /**
     * Delete object ID _objectId from Parse.
     */
    public void eraseObject( int _objectId ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::eraseObjects] Called. ID:" + _objectId );
        ParseObject obj = m_objects.get( _objectId );
        // Shares the pending counter with commitObject, so areCommitsPending covers both saves and
        // deletes.
        m_pendingCommitCount++;
        // The handle stays in m_objects after the delete, so later reads still see the local
        // copy's fields.
        obj.deleteInBackground(new DeleteCallback() {
        	public void done( ParseException _e ) {
                m_pendingCommitCount--;
                m_wasActionSuccessfull = _e == null;
                if( _e != null )
                	elLog( "[drNetworkParse::eraseObject] Failed to delete object:" + _e.toString() );
        	}
        });
    }


    /**
     * Returns the server-side id of the object behind the local handle, which differs from the
     * integer handle itself.
     */
    public String getObjectId( int _objectId ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::getObjectId] Called. ID:" + _objectId );
        ParseObject obj = m_objects.get( _objectId );
        return obj.getObjectId();
    }
    

    /**
     * Query Parse for all objects of type _name. Results are stored in object.
     * m_lastQueryObjectLookup, and m_objects. Use getLastQueryCount() and getQueryResultId()
     * to access these values.
     */
    public void findAllObjectsType( final String _name ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::findAllObjectsType] Called" );
        // A rejected call returns before the lookup is cleared, so the previous results stay
        // readable.
        if( m_isActionInProgress ) {
            elLog( "[drNetworkParse::findAllObjectsType] Another action already in progress. Aborting.." );
            return;
        }
        elLog( "[drNetworkParse::findAllObjectsType] name:" + _name );
        // Cleared before dispatch; until the callback runs, getLastQueryCount reports 0.
        m_lastQueryObjectLookup.clear();
        ParseQuery query;
        // Matched case-insensitively; users are read through ParseUser's query instead of a class
        // query by name.
        if( _name.equalsIgnoreCase("user") ) {
            elLog( "[drNetworkParse::findAllObjectsType..::cb] USER!" );
            query = ParseUser.getQuery();
        }
        else {
            query = ParseQuery.getQuery( _name );
        }
        m_isActionInProgress = true;
        query.findInBackground( new FindCallback<ParseObject>() {
            public void done( List<ParseObject> _objs, ParseException _e ) {
                if( _e == null ) {
                    m_wasActionSuccessfull = true;
                    // Each result gets a new handle. If the counter is 5 and three objects return,
                    // they become handles 5, 6 and 7, the lookup holds [5,6,7], and the counter
                    // ends at 8.
                    for( ParseObject obj : _objs ) {
                        elLog( "[drNetworkParse::findAllObjectsType::cb] DONE:" + _objs.size() );
                        m_objects.put( m_lastObjectId, obj );
                        m_lastQueryObjectLookup.add( m_lastObjectId );
                        m_lastObjectId++;
                    }
                }
                else {
                	m_wasActionSuccessfull = false;
                    m_actionError = _e.toString();
                	elLog( "[drNetworkParse::findAllObjectsType::cb] FAILED:" + m_actionError );
                }
                elLog( "[drNetworkParse::findAllObjectsType::done] lastID:" + m_lastObjectId );
                // Cleared only after every result is stored, so once polling sees false the lookup
                // is complete.
                m_isActionInProgress = false;
            }
        });
    }

    
    /**
     * Query Parse for all objects of type _type, where _field1 equals _data1 and, if both are given, _field2 equals _data2.
     * Results are stored in m_lastQueryObjectLookup, and m_objects. Use getLastQueryCount() and getQueryResultId()
     * to access these values.
     */
    public void findAllObjectsTypeWhereOr( final String _type, final String _field1, final String _data1, final String _field2, final String _data2 ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::findAllObjsTypeWhereOr] Called" );
        if( m_isActionInProgress ) {
            elLog( "[drNetworkParse::findAllObjectsTypeWhereOr] Another action already in progress. Aborting.." );
            return;
        }
        elLog( "[drNetworkParse::findWhere..] type:" + _type + "  f1:" + _field1 + " d1:" + _data1 + "  f2:" + _field2 + " d2:" + _data2 );
        // Same clear-before-dispatch rule as findAllObjectsType, placed after the guard so a
        // rejected call keeps the old results.
        m_lastQueryObjectLookup.clear();
        ParseQuery query;
        elLog( "[drNetworkParse::jfindAllObjTypesW] Called:" + m_lastQueryObjectLookup.size() );
        // Case-insensitive "user" selects the ParseUser query, as in findAllObjectsType.
        if( _type.equalsIgnoreCase("user") ) {
            elLog( "[drNetworkParse::findWhere..::cb] USER!" );
            query = ParseUser.getQuery();
        }
        else {
            elLog( "[drNetworkParse::findWhere..::cb] NOT USER!" );
            query = ParseQuery.getQuery( _type );
        }
        query.whereEqualTo( _field1, _data1 );
        // The second constraint is added only when both field and value are non-null; a null in
        // either leaves a single-field match.
        if( _field2 != null && _data2 != null ) {
            query.whereEqualTo( _field2, _data2 );
        }
        m_isActionInProgress = true;
        elLog( "[drNetworkParse::findWhere..::cb] DISPATCH!!" );
        query.findInBackground( new FindCallback<ParseObject>() {
            public void done( List<ParseObject> _objs, ParseException _e ) {
                if( _e == null ) {
                    m_wasActionSuccessfull = true;
                    // An empty result is still a success: the lookup stays empty and
                    // getLastQueryCount returns 0.
                    if( _objs == null || _objs.size() == 0 )
                        elLog( "[drNetworkParse::findWhere..::cb] DONE: but NO results" );
                    for( ParseObject obj : _objs ) {
                        elLog( "[drNetworkParse::findWhere..::cb] DONE:" + _objs.size() );
                        // Same handle allocation as findAllObjectsType: each result takes the
                        // current counter value, which is then incremented.
                        m_objects.put( m_lastObjectId, obj );
                        m_lastQueryObjectLookup.add( m_lastObjectId );
                        m_lastObjectId++;
                    }
                }
                else {
                    m_wasActionSuccessfull = false;
                    m_actionError = _e.toString();
                    elLog( "[drNetworkParse::findWher..::cb] FAILED:" + m_actionError );
                }
                elLog( "[drNetworkParse::findWhere..::done] lastID:" + m_lastObjectId );
                // Cleared after the results are stored, so a caller polling the flag never sees a
                // partly filled lookup.
                m_isActionInProgress = false;
            }
        });
    }


    /**
     * Looks into object with ID _queryId's local dataset to retrieve the value stored for _name.
     * _name and storage type MUST match - if not garbage will be returned/crash will happen.
     */
    public int refreshObjectFromInt( int _queryId, String _name ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::refreshObjFromInt] Called. ID:" + _queryId );
        // Handles come from makeObject or from getQueryResultId.
        ParseObject obj = m_objects.get( _queryId );
        if( obj != null ) {
            return obj.getInt( _name );
        }
        // An unknown handle returns 0, which a caller cannot tell apart from a stored 0.
        return 0;
    }


    /**
     * Looks into object with ID _queryId's local dataset to retrieve the value stored for _name.
     * _name and storage type MUST match - if not garbage will be returned/crash will happen.
     */
    public float refreshObjectFromFloat( int _queryId, String _name ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::refreshObjFromFloat] Called. ID:" + _queryId );
        ParseObject obj = m_objects.get( _queryId );
        if( obj != null ) {
            // Read as a double and narrowed to float, so a stored 0.1 comes back as the nearest
            // float value.
            return (float)obj.getDouble( _name );
        }
        return 0.0f;
    }


    /**
     * Looks into object with ID _queryId's local dataset to retrieve the value stored for _name.
     * _name and storage type MUST match - if not garbage will be returned/crash will happen.
     */
    public boolean refreshObjectFromBool( int _queryId, String _name ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::refreshObjFromBool] Called. ID:" + _queryId );
        ParseObject obj = m_objects.get( _queryId );
        if( obj != null )
            return obj.getBoolean( _name );
        // An unknown handle returns false, the same as a stored false.
        return false;
    }


    /**
     * Looks into object with ID _queryId's local dataset to retrieve the value stored for _name.
     * _name and storage type MUST match - if not garbage will be returned/crash will happen.
     */
    public String refreshObjectFromString( int _queryId, String _name ) {
        // Logs on every call whatever s_trackFlow is, including the map size for checking handle
        // ranges.
        elLog( "[drNetworkParse::refreshFromStr] name:"+ _name + " id:" + _queryId + " size:" + m_objects.size() );
        String data = "";
        ParseObject obj = m_objects.get( _queryId );
        if( obj == null ) {
            elLog( "[drNetworkParse::refreshFromStr] NOT FOUND" );
        }
        else if( _name.equalsIgnoreCase("ObjectId") ) {
            return obj.getObjectId();
        }
        else {
            elLog( "[drNetworkParse::refreshFromStr] STRING:" + obj.getString( _name ) );
            return obj.getString( _name );
        }
        // Reached only when the handle is unknown, giving the empty string.
        return data;
    }

    /**
     * Returns the current user's server objectId, or the empty string when nobody is logged in;
     * that case is logged through elError, which ignores s_verbose.
     */
    public String getLoggedInUserID() {
        if( s_trackFlow ) elLog( "[drNetworkParse::getLoggedInUserID] Called" );
        String data = "";
        ParseUser user = ParseUser.getCurrentUser();
        if( user != null ) {
            elLog( "[drNetworkParse::getLoggedInUserID] id:" + user.getObjectId() );
            return user.getObjectId();
        }
        else {
            elError( "[drNetworkParse::getLoggedInUserID] No logged in user" );
        }
        return data;
    }

    /**
     * Returns this device's installation id; the empty string appears only when no current
     * installation is returned.
     */
    public String getLoggedInDeviceID() {
        if( s_trackFlow ) elLog( "[drNetworkParse::igetLoggedInDeviceID] Called" );
        String data = "";
        ParseInstallation install = ParseInstallation.getCurrentInstallation();
        if( install != null ) {
            data = install.getInstallationId();
        }
        else {
            elError( "[drNetworkParse::getLoggedInDeviceID] No install ID" );
        }
        return data;
    }


    /**
     * Sends a push notification to devices subscribed to _channel, with data 'alert': _message, and 'payload': _payload.
     */
    public void sendPush( String _channel, String _message, String _payload ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::sendPush] Called" );
        ParsePush push = new ParsePush();
        try {
            JSONObject data = new JSONObject();
            // The action key names this engine's update action; "alert" and "payload" are the two
            // keys onReceive requires.
            data.put( "action", "com.lanvavio.engine.UPDATE_STATUS" );
            // String.valueOf turns a null message into the text "null" instead of omitting the
            // key.
            data.put( "alert", String.valueOf( _message ) );
            data.put( "payload", String.valueOf( _payload ) );
            // A channel such as "ch_" plus a user's objectId, as subscribed during login, reaches
            // only that user's devices.
            push.setChannel( _channel );
            push.setData( data );
            // No status flags change; the send result is only logged.
            push.sendInBackground( new SendCallback() {
                public void done( ParseException _e ) {
                    if( _e == null )
                        elLog( "[drNetworkParse::sendPush::done] SUCCESS!" );
                    else
                        elLog( "[drNetworkParse::sendPush::done] FAILED:" + _e.toString() );
                }
            });
        }
        catch ( Exception e1 ) {
            elLog( "[drNetworkParse::sendPush] ERROR!" );
        }
    }



    /**
     * Returns the number of results from the last find operation.
     */
    public int getLastQueryCount() {
        if( s_trackFlow ) elLog( "[drNetworkParse::jgetLastQueryCount] Called:" + m_lastQueryObjectLookup.size() );
        // Size of the lookup filled by the last completed find; it is 0 while a find is still
        // running because the lookup is cleared at dispatch.
        return m_lastQueryObjectLookup.size();
    }


    /**
     * Returns the ObjectID of query result with ID _queryId from the last find operation.
     *  Note: not the Parse ObjectId - use refreshObjectFromString( _queryId, "ObjectId" ) to get this. _queryId must be in range [0,getLastQueryCount()[.
     */
    public int getQueryResultId( int _queryId ) {
        if( s_trackFlow ) elLog( "[drNetworkParse::getQueryResultId] Called. Id:" + _queryId );
        elLog( "[drNetworkParse::getQueryResultId] size:" + m_lastQueryObjectLookup.size() + "  queryId:" + _queryId );
        // Maps a result position to its local handle. With a lookup of [5,6,7], position 2 gives
        // handle 7, which is then passed to the refreshObjectFrom methods.
        Integer res = m_lastQueryObjectLookup.get( _queryId );
        if( res == null ) {
            elLog( "[drNetworkParse::getQueryResultId] NO SUCH RESULT" );
            return 0;
        }
        return res;
    }



    
    
    //===========================================================================
    // Socials
    //===========================================================================

    public void signupViaTwitter() {
        // Guarded like the other login actions; a rejected call changes no state.
        if (m_isActionInProgress) {
            elLog("[drNetworkParse::signupViaTwitter] Another action already in progress. Aborting..");
            return;
        }
        elLog("[drNetworkParse::signupViaTwitter] Called");
        if( s_activity == null ) { elLog("[drNetworkParse::signupViaTwitter] NO ACTIVITY"); }

        // Set on the calling thread before the flow is posted, so polling sees the action as busy
        // at once.
        m_isActionInProgress = true;
        // The Twitter login flow is started on the activity's UI thread.
        s_activity.runOnUiThread(new Runnable() { public void run() {
            ParseTwitterUtils.logIn( s_activity, new LogInCallback() {
                public void done( ParseUser user, ParseException err ) {
                    // Cleared as soon as the callback starts, before the profile fetch below runs.
                    m_isActionInProgress = false;
                    boolean updateUserData = false;
                    
                    // A null user is treated as cancellation; err is not inspected.
                    if( user == null) {
                        elLog( "[drNetworkParse:signupViaTwitter] User cancelled Twitter login.\n" );
                        m_wasActionSuccessfull = false;
                    }
                    else {
                        // Both new and returning users count as success; only a newly created
                        // account triggers the profile fetch.
                        if (user.isNew()) {
                            elLog( "[drNetworkParse:signupViaTwitter] User signed up and logged in with Twitter!\n" );
                            m_wasActionSuccessfull = true;
                            updateUserData = true;
                        }
                        else {
                            elLog( "[drNetworkParse:signupViaTwitter] User logged in with Twitter!\n" );
                            m_wasActionSuccessfull = true;
                        }
    
                        if ( updateUserData ) {
                            try {
                                HttpClient client = new DefaultHttpClient();
                                // Signed GET of the account verify-credentials endpoint. The reply
                                // is read and parsed but only logged; nothing from it is stored.
                                HttpGet verifyGet = new HttpGet("https://api.twitter.com/1.1/account/verify_credentials.json");
                                ParseTwitterUtils.getTwitter().signRequest(verifyGet);
                                HttpResponse response = client.execute(verifyGet);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity()
                                        .getContent(), "UTF-8"));
                                StringBuilder builder = new StringBuilder();
                                // Lines are joined with "\n" so the whole body reaches JSONTokener
                                // as one string.
                                for (String line = null; (line = reader.readLine()) != null;) {
                                    builder.append(line).append("\n");
                                }
                                JSONTokener tokener = new JSONTokener(builder.toString());
                                final JSONObject credentials = new JSONObject(tokener);
                                Log.i("drNetworkParse", credentials.toString());
                            } catch (Exception e) {
                                elLog("[drNetworkParse::signupViaTwitter] Exception: " + e.getMessage());
                                // A failed fetch only logs; the success flag set above stays true.
                                return;
                            }
                        }
                    }
                }
            });
        }});
    }
    
    /**
     * Not guarded by m_isActionInProgress, so it can start while another action runs. The outcomes
     * match signupViaTwitter: null user means failure, and a new or existing user means success.
     */
    public void signupViaFacebook() {
        m_isActionInProgress = true;
        ParseFacebookUtils.logIn( s_activity, 0x00FF00FF, new LogInCallback() {
            public void done( ParseUser user, ParseException err ) {
                m_isActionInProgress = false;
                if( user == null ) {
                    m_wasActionSuccessfull = false;
                    elLog( "[drNetworkParse:signupViaFacebook] User cancelled Facebook login.\n" );
                } else if( user.isNew() ) {
                    m_wasActionSuccessfull = true;
                    elLog( "[drNetworkParse:signupViaFacebook] User signed up and logged in with Facebook!\n" );
                } else {
                    m_wasActionSuccessfull = true;
                    elLog( "[drNetworkParse:signupViaFacebook] User logged in with Facebook!\n" );
                }
            }
        });
    }

    /**
     * Three outcomes: with no user it fails at once; with an unlinked user the link flow runs on
     * the UI thread; if already linked it only logs and leaves the flags unchanged.
     */
    public void linkTwitter() {
        
        ParseUser user = ParseUser.getCurrentUser();
        if ( user == null ) {
            elLog( "[drNetworkParse:linkTwitter] No current User!\n" );
            m_wasActionSuccessfull = false;
        }
        else if ( !ParseTwitterUtils.isLinked( user ) ) {
            m_isActionInProgress = true;
            elLog( "[drNetworkParse:linkTwitter] Attempting linking...!\n" );
            // Run the link flow on the UI thread.
            s_activity.runOnUiThread( new Runnable() {
                public void run() {
                    // The callback's exception is not read; success is decided by checking the
                    // link state again on the current user.
                    ParseTwitterUtils.link( user, s_activity, new SaveCallback() {
                        public void done( ParseException ex ) {
                            ParseUser user = ParseUser.getCurrentUser();
                            m_isActionInProgress = false;
                            if ( ParseTwitterUtils.isLinked( user ) ) {
                                elLog( "[drNetworkParse:linkTwitter] user linked!\n" );
                                m_wasActionSuccessfull = true;
                            }
                            else {
                                elLog( "[drNetworkParse:linkTwitter] error: user was not linked!\n" );
                                m_wasActionSuccessfull = false;
                            }
                        }
                    });
                }
            });
            
        }
        else {
            elLog( "[drNetworkParse:linkTwitter] Twitter account already linked!\n" );
        }
    }
    /**
     * Unlinks in the background; the result depends only on whether the callback's exception is
     * null. With no current user it fails at once without setting the busy flag.
     */
    public void unlinkTwitter() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (user == null ) {
            elLog( "[drNetworkParse:unlinkTwitter] No current User!\n" );
            m_wasActionSuccessfull = false;
        }
        else {
            m_isActionInProgress = true;
            ParseTwitterUtils.unlinkInBackground( user, new SaveCallback() {
                public void done( ParseException ex ) {
                    m_isActionInProgress = false;
                    if ( ex == null ) {
                        m_wasActionSuccessfull = true;
                        elLog( "[drNetworkParse:unlinkTwitter] user unlinked!\n" );
                    }
                    else {
                        m_wasActionSuccessfull = false;
                        elLog( "[drNetworkParse:unlinkTwitter] ERROR: user not unlinked!\n" );
                    }
                }
            });
        }
    }
    /**
     * Synchronous, with no flag changes; returns false when nobody is logged in.
     */
    public boolean isTwitterLinked() {
        boolean result = false;
        ParseUser user = ParseUser.getCurrentUser();
        if ( user == null ) {
            elLog( "[drNetworkParse:isTwitterLinked] No current User!\n" );
        }
        else {
            result = ParseTwitterUtils.isLinked( user );
        }
        return result;
    }
    
    /**
     * Not guarded. The flag is set on the calling thread, and the HTTP work runs on a new Thread
     * so the caller does not block on the network.
     */
    public void tweet( final String _msg ) {
        elLog( "[drNetworkParse:tweet] Tweet:" + _msg );
        
        m_isActionInProgress = true;
        new Thread( new Runnable() { public void run() {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost tweetPost = new HttpPost( "https://api.twitter.com/1.1/statuses/update.json" );
                // Form-encoded body with one "status" field holding the message; UTF-8 keeps
                // non-ASCII text intact.
                List<NameValuePair> values = new ArrayList<NameValuePair>( 1 );
                values.add( new BasicNameValuePair( "status", _msg ) );
                tweetPost.setEntity( new UrlEncodedFormEntity( values, "UTF-8" ) );
                            
                // Signed with the logged-in user's Twitter credentials after the body is attached.
                ParseTwitterUtils.getTwitter().signRequest( tweetPost );
                // Any 2xx status counts as success, e.g. 200 or 201. Anything else, such as 403,
                // fails with the HTTP reason phrase as the error text.
                client.execute( tweetPost, new ResponseHandler<Object>() {
                    public Object handleResponse( HttpResponse _response ) {
                        m_isActionInProgress = false;
                        int code = _response.getStatusLine().getStatusCode();
                        if( code >= 200 && code < 300 ) {
                            m_wasActionSuccessfull = true;
                        }
                        else {
                            m_wasActionSuccessfull = false;
                            m_actionError = _response.getStatusLine().getReasonPhrase();
                        }
                        elLog( "[drNetworkParse:tweet] RESPONSE:" + _response );
                        return null;
                    }
                });
            }
            catch ( Exception e ) {
                // Covers encoding, signing and network errors; the flag is cleared here because
                // the response handler never ran.
                m_isActionInProgress = false;
                m_wasActionSuccessfull = false;
                m_actionError = e.toString();
                elLog( "[drNetworkParse:tweet] Exception:" + e );
            }
        }}).start();
    }
    /**
     * Builds the multipart body by hand as one string on a worker thread and posts it to the
     * update-with-media endpoint, with the same status-code handling as tweet.
     */
    public void tweetWithRawImage( final String _msg, final byte [] _image, final int _width, final int _height ) {
        elLog( "[drNetworkParse:tweetWithRawImage] Tweet:" + _msg );
        
        m_isActionInProgress = true;
        new Thread( new Runnable() { public void run() {
            // The same boundary text must appear in the Content-Type header and between every
            // part, so it is defined once here.
            String BOUNDARY = "---------------------------14737809831466499882746641449";
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost tweetPost = new HttpPost( "https://api.twitter.com/1.1/statuses/update_with_media.json" );
                String contentType = "multipart/form-data;boundary=" + BOUNDARY;
                tweetPost.setHeader( "Content-Type", contentType );
               
                String body = "Accept-Encoding: gzip\r\n\r\n";
                // The first part, named "status", carries the message text.
                body += "--" + BOUNDARY + "\r\n";
                body += "Content-Disposition: form-data; name=\"status\"\r\n\r\n";
                body += _msg + "\r\n";
                body += "--" + BOUNDARY + "\r\n";
                // The second part, "media[]", carries the image as base64 text and declares it as
                // base64 encoded.
                body += "Content-Type: application/octet-stream\r\n";
                body += "Content-Transfer-Encoding: base64\r\n";
                body += "Content-Disposition: form-data; name=\"media[]\"; filename=\"media.png\"\r\n\r\n";
                // URL_SAFE uses '-' and '_' instead of '+' and '/', and without NO_WRAP the
                // Android encoder also inserts line breaks.
                body += Base64.encodeToString( _image, Base64.URL_SAFE );
                body += "\r\n";
                // A boundary followed by "--" closes the multipart body.
                body += "--" + BOUNDARY + "--\r\n";

                // The whole hand-built body, base64 image included, is encoded as UTF-8 text.
                tweetPost.setEntity( new StringEntity( body, "UTF-8" ) );
                ParseTwitterUtils.getTwitter().signRequest( tweetPost );
                
                client.execute( tweetPost, new ResponseHandler<Object>() {
                    public Object handleResponse( HttpResponse _response ) {
                        m_isActionInProgress = false;
                        int code = _response.getStatusLine().getStatusCode();
                        if( code >= 200 && code < 300 ) {
                            m_wasActionSuccessfull = true;
                        }
                        else {
                            m_wasActionSuccessfull = false;
                            m_actionError = _response.getStatusLine().getReasonPhrase();
                        }
                        // Logs the status code and the current error text; on success that text
                        // may be left over from an earlier failure.
                        elLog( "[drNetworkParse:tweetWithRawImage] RESPONSE:" + code + "err:" + m_actionError );
                        return null;
                    }
                });
            }
            catch ( Exception e ) {
                m_isActionInProgress = false;
                m_wasActionSuccessfull = false;
                m_actionError = e.toString();
                elLog( "[drNetworkParse:tweetWithRawImage] Exception:" + e );
            }
        }}).start();
    }
    /**
     * _filepath is relative to external storage; "pics/me.png" resolves to pics/me.png under that
     * root. The existence check runs on the calling thread; the read and upload run on a worker
     * thread.
     */
    public void changeTwitterProfilePic( final String _filepath ) {
        
        elLog( "[drNetworkParse:changeTwitterProfilePic] path:" + _filepath );
        File dir1 = Environment.getExternalStorageDirectory();
        File dir2 = Environment.getDataDirectory();
        elLog( "[drNetworkParse:changeTPPic] " + dir1.getAbsolutePath() + " : " + dir2.getAbsolutePath() );
        
        final File file = new File( dir1, _filepath );
        // A missing file fails at once with "Invalid file" and does not set the busy flag.
        if ( file.exists() ) {
            // File exists on external storage; load it in now
            elLog( "[drNetworkParse:changeTwitterProfilePic] EXISTS:" + file );
            m_isActionInProgress = true;
            new Thread( new Runnable() { public void run() {
                try {
                    // The length is cast to int and the whole file is read with one read call into
                    // a buffer of that size.
                    int fileLen = (int) file.length();
                    byte[] imageData = new byte[fileLen];
                    FileInputStream fileInputStream = new FileInputStream( file );
                    fileInputStream.read( imageData, 0, fileLen );
                    fileInputStream.close();
                    
                    HttpClient client = new DefaultHttpClient();
                    HttpPost tweetPost = new HttpPost("https://api.twitter.com/1.1/account/update_profile_image.json");
                    List<NameValuePair> values = new ArrayList<NameValuePair>(1);
                    // The image is sent base64-encoded as the form field "image".
                    values.add(new BasicNameValuePair("image", Base64.encodeToString(imageData, Base64.URL_SAFE )));
                    tweetPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
                                
                    ParseTwitterUtils.getTwitter().signRequest(tweetPost);
                    client.execute(tweetPost, new ResponseHandler<Object>() {
                        public Object handleResponse(HttpResponse _response) {
                            // Same status handling as tweet: 2xx is success, otherwise the reason
                            // phrase becomes the error text.
                            m_isActionInProgress = false;
                            int code = _response.getStatusLine().getStatusCode();
                            if( code >= 200 && code < 300 ) {
                                m_wasActionSuccessfull = true;
                            }
                            else {
                                m_wasActionSuccessfull = false;
                                m_actionError = _response.getStatusLine().getReasonPhrase();
                            }
                            elLog( "[drNetworkParse:ctpp] RESPONSE:" + _response );
                            return null;
                        }
                    });
                }
                catch( Exception e ) {
                    // Also covers failures while reading the file, since the read happens inside
                    // this try.
                    m_isActionInProgress = false;
                    m_wasActionSuccessfull = false;
                    m_actionError = e.toString();
                    elLog( "[drNetworkParse:ctpp] Exception:" + e );
                }
            }}).start();
        }
        else {
            elLog( "[drNetworkParse:changeTwitterProfilePic] does NOT exist:" + file );
            m_wasActionSuccessfull = false;
            m_actionError = "Invalid file";
        }
    }
    /**
     * Same flow as changeTwitterProfilePic: a path relative to external storage, a synchronous
     * existence check, and the read and upload on a worker thread. The image goes as a multipart
     * part instead of a form field.
     */
    public void changeTwitterBackgroundPic( final String _filepath ) {
        
        elLog( "[drNetworkParse:changeTwitterBackgroundPic] path:" + _filepath );
        File dir1 = Environment.getExternalStorageDirectory();
        File dir2 = Environment.getDataDirectory();
        elLog( "[drNetworkParse:changeTBPic] " + dir1.getAbsolutePath() + " : " + dir2.getAbsolutePath() );
        
        final File file = new File( dir1, _filepath );
        if ( file.exists() ) {
            // File exists on external storage; load it in now
            elLog( "[drNetworkParse:changeTwitterBackgroundPic] EXISTS:" + file );
            m_isActionInProgress = true;
            new Thread( new Runnable() { public void run() {
            try {
                int fileLen = (int) file.length();
                byte[] imageData = new byte[fileLen];
                FileInputStream fileInputStream = new FileInputStream( file );
                fileInputStream.read( imageData, 0, fileLen );
                fileInputStream.close();
                
                HttpClient client = new DefaultHttpClient();
                HttpPost changePost = new HttpPost( "https://api.twitter.com/1.1/account/update_profile_background_image.json" );
                // Browser-compatible mode writes only the basic part headers.
                MultipartEntity picEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The part named "image" holds the base64 text, with "Base64" passed as the part's
                // MIME type and UTF-8 as its charset.
                StringBody imgEncoded = new StringBody( Base64.encodeToString(imageData, Base64.URL_SAFE ), "Base64", Charset.forName("UTF-8") );
                picEntity.addPart( "image", imgEncoded );
                changePost.setEntity( picEntity );

                ParseTwitterUtils.getTwitter().signRequest( changePost );
                client.execute( changePost, new ResponseHandler<Object>() {
                    public Object handleResponse( HttpResponse _response ) {
                        m_isActionInProgress = false;
                        int code = _response.getStatusLine().getStatusCode();
                        // Same 2xx rule as the other Twitter requests.
                        if( code >= 200 && code < 300 ) {
                            m_wasActionSuccessfull = true;
                        }
                        else {
                            m_wasActionSuccessfull = false;
                            m_actionError = _response.getStatusLine().getReasonPhrase();
                        }
                        elLog( "[drNetworkParse:ctbp] RESPONSE:" + code + ":" + _response.getStatusLine().getReasonPhrase() );
                        return null;
                    }
                });
            }
            catch( Exception e ) {
                m_isActionInProgress = false;
                m_wasActionSuccessfull = false;
                m_actionError = e.toString();
                elLog( "[drNetworkParse:ctbp] Exception:" + e );
            }
            }}).start();
        }
        else {
            elLog( "[drNetworkParse:changeTwitterBackgroundPic] does NOT exist:" + file );
            m_wasActionSuccessfull = false;
            m_actionError = "Invalid file";
        }
    }
    /**
     * Mirrors linkTwitter: it fails with no user, runs the link flow on the UI thread for an
     * unlinked user, and only logs when already linked.
     */
    public void linkFacebook() {
        
        final ParseUser user = ParseUser.getCurrentUser();
        if ( user == null ) {
            elLog( "[drNetworkParse:linkFacebook] No current User!\n" );
            m_wasActionSuccessfull = false;
        }
        else if ( !ParseFacebookUtils.isLinked( user ) ) {
            m_isActionInProgress = true;
            elLog( "[drNetworkParse:linkFacebook] Attempting linking...!\n" );
            
            // Run the link flow on the UI thread.
            s_activity.runOnUiThread( new Runnable() { public void run() {
                // Success is decided by checking the link state again; on failure the callback's
                // exception is also logged.
                ParseFacebookUtils.link( user, s_activity, 0x00FF00FF, new SaveCallback() {
                    public void done( ParseException ex ) {
                        ParseUser user = ParseUser.getCurrentUser();
                        m_isActionInProgress = false;
                        if ( ParseFacebookUtils.isLinked( user ) ) {
                            elLog( "[drNetworkParse:linkFacebook] user linked!\n" );
                            m_wasActionSuccessfull = true;
                        }
                        else {
                            elLog( "[drNetworkParse:linkFacebook] error: user was not linked!\n" );
                            m_wasActionSuccessfull = false;
                            elLog( "[drNetworkParse:linkFacebook] Exception:" + ex );
                        }
                    }
                });
            }});
        }
        else {
            elLog( "[drNetworkParse:linkFacebook] Facebook account already linked!\n" );
        }

    }
    /**
     * Mirrors unlinkTwitter: background unlink, success only when the callback's exception is
     * null, and immediate failure with no current user.
     */
    public void unlinkFacebook() {

        final ParseUser user = ParseUser.getCurrentUser();
        if( user == null ) {
            elLog( "[drNetworkParse:unlinkFacebook] No current User!\n" );
            m_wasActionSuccessfull = false;
        }
        else {
            m_isActionInProgress = true;
            ParseFacebookUtils.unlinkInBackground( user, new SaveCallback() {
                public void done( ParseException ex ) {
                    m_isActionInProgress = false;
                    if ( ex == null ) {
                        // success!
                        m_wasActionSuccessfull = true;
                        elLog( "[drNetworkParse:unlinkFacebook] user unlinked!\n" );
                    } else {
                        // failure
                        m_wasActionSuccessfull = false;
                        elLog( "[drNetworkParse:unlinkFacebook] ERROR: user not unlinked!\n" );
                    }
                }
            });
        }
    }
    /**
     * Synchronous and flag-free; returns false when nobody is logged in.
     */
    public boolean isFacebookLinked() {
        boolean result = false;
        ParseUser user = ParseUser.getCurrentUser();
        if ( user == null ) {
            elLog( "[drNetworkParse:isFacebookLinked] No current User!\n" );
        }
        else {
            result = ParseFacebookUtils.isLinked( user );
        }
        return result;
    }
    

    //===========================================================================
    // Cloud Files
    //===========================================================================

    /**
     * Uploads/saves (overwrite existing) file as path _filename within the remote namespace _cloudName.
     * A common scheme is to keep filename & cloudName the same.
     * Use isActionInProgress() to determine when done. Use wasActionSuccessfull() to see if successfull.
     */
    public void uploadFile( String _filename, String _cloudName ) {
        elLog( "[drNetworkParse:uploadFile] " + _filename + ":" + _cloudName );
        // A rejected call leaves no error text behind.
        if( m_isActionInProgress ) {
            elLog( "[drNetworkParse::uploadFile] Another action already in progress. Aborting.." );
            return;
        }

        File dir1 = Environment.getExternalStorageDirectory();
        File dir2 = Environment.getDataDirectory();
        elLog( "[drNetworkParse:uploadFile] " + dir1.getAbsolutePath() + " : " + dir2.getAbsolutePath() );

        // The file is read synchronously on the calling thread before any network work starts.
        byte [] imageData;
        try {
            final File file = new File( dir1, _filename );
            // The path is relative to external storage, as in the Twitter picture methods. A
            // missing file fails at once without setting the busy flag.
            if ( file.exists() ) {
                elLog( "[drNetworkParse:uploadFile] EXISTS:" + file );
                int fileLen = (int) file.length();
                imageData = new byte[fileLen];
                FileInputStream fileInputStream = new FileInputStream( file );
                fileInputStream.read( imageData, 0, fileLen );
                fileInputStream.close();
            }
            else {
                elLog( "[drNetworkParse:uploadFile] does NOT exist:" + file );
                m_wasActionSuccessfull = false;
                m_actionError = "Invalid file";
                return;
            }
        }
        catch( Exception e ) {
            m_isActionInProgress = false;
            m_wasActionSuccessfull = false;
            m_actionError = e.toString();
            elLog( "[drNetworkParse:ctbp] Exception:" + e );
            return;
        }
        // Set only once the bytes are in memory, so the early failures above never leave the flag
        // stuck.
        m_isActionInProgress = true;
        // Dots in the cloud name are stored as underscores
        final String cloudName = _cloudName.replace( '.', '_' );
        // For example, "profile.v2.dat" becomes "profile_v2_dat", which is used both as the
        // ParseFile name and as the FileData row's "name".
        final ParseFile parseFile = new ParseFile( cloudName, imageData );
        // Two stages: save the file itself, then point a FileData row at it. The busy flag stays
        // set across both.
        parseFile.saveInBackground( new SaveCallback() {
            public void done( ParseException _e ) {
                if( _e == null ) {
                    elLog( "[drNetworkParse::uploadFile::cb] DONE!" );
                    // Rows are keyed by name and the current user's username, so each user has
                    // their own namespace.
                    final ParseUser user = ParseUser.getCurrentUser();
                    ParseQuery query = ParseQuery.getQuery( "FileData" );
                    query.whereEqualTo( "name", cloudName );
                    query.whereEqualTo( "username", user.getUsername() );
                    ParseObject queryResult = null;
                    try {
                        // getFirst blocks inside the callback, and any exception is treated as "no
                        // row" by leaving queryResult null.
                        queryResult = query.getFirst();
                    }
                    catch( Exception e ) {
                        elLog( "[drNetworkParse::uploadFile::cb] None found" );
                    }
                    // An existing row is reused, so uploading again under the same name overwrites
                    // the reference instead of adding a second row.
                    if( queryResult != null ) {
                        // It existed, update it
                        elLog( "[drNetworkParse::uploadFile::cb] Found existing instance" );
                    }
                    else {
                        // New data, create a new instance
                        queryResult = new ParseObject( "FileData" );
                        queryResult.put( "name", cloudName );
                        queryResult.put( "username", user.getUsername() );
                    }
                    // The row now points at the newly saved file in both cases.
                    queryResult.put( "data", parseFile );
                    queryResult.saveInBackground( new SaveCallback() {
                        public void done( ParseException _e ) {
                            // Cleared only when the row save finishes, which ends the whole
                            // upload.
                            m_isActionInProgress = false;
                            if( _e == null ) {
                                elLog( "[drNetworkParse::uploadFile::cb::cb] SUCCESS" );
                                m_wasActionSuccessfull = true;
                            }
                            else {
                                m_wasActionSuccessfull = false;
                                m_actionError = _e.toString();
                                elLog( "[drNetworkParse::uploadFile::cb::cb] FAILED:" + m_actionError );
                            }
                        }
                    });
                }
                else {
                    // The file save failed, so no row is touched.
                    m_isActionInProgress = false;
                    m_wasActionSuccessfull = false;
                    m_actionError = _e.toString();
                    elLog( "[drNetworkParse::uploadFile::cb] FAILED:" + m_actionError );
                }
            }
        });
    }


    /**
     * Downloads/caches a file from Parse.
     * Use isActionInProgress() to determine when done. Use wasActionSuccessfull() to see if successfull.
     * If successfull, use getFileData() to retreive the raw bytes contents.
     */
    public void downloadFile( String _cloudName ) {
        elLog( "[drNetworkParse:downloadFile] " + _cloudName );
        // Not guarded; it starts even while another action is running.
        m_isActionInProgress = true;
        // Same name mapping as uploadFile
        final String cloudName = _cloudName.replace( '.', '_' );
        // A logged-in user is needed, because the lookup uses the same name and username key that
        // uploadFile writes.
        final ParseUser user = ParseUser.getCurrentUser();
        ParseQuery query = ParseQuery.getQuery( "FileData" );
        query.whereEqualTo( "name", cloudName );
        query.whereEqualTo( "username", user.getUsername() );
        // If no row matches, the callback receives an exception, which takes the failure branch
        // below.
        query.getFirstInBackground( new GetCallback<ParseObject>() {
            public void done( ParseObject object, ParseException _e ) {
                if( _e == null ) {
                    elLog( "[drNetworkParse::downloadFile::cb] SUCCESS" );
                    // Reads the file reference stored by uploadFile in the "data" column.
                    ParseFile parseFile = (ParseFile)object.get( "data" );
                    // A row with no file reference fails with a message naming the converted cloud
                    // name.
                    if( parseFile == null ) {
                        m_isActionInProgress = false;
                        m_wasActionSuccessfull = false;
                        m_actionError = "No such cloud file named:" + cloudName;
                        elLog( "[drNetworkParse::downloadFile::cb] No cloudName file:" + m_actionError );
                    }
                    else {
                        parseFile.getDataInBackground( new GetDataCallback() {
                            public void done( byte[] _data, ParseException _e ) {
                                if( _e == null ) {
                                    // Stores a copy of the bytes; a failed download leaves the
                                    // previous data in place.
                                    m_parseFileData = Arrays.copyOf( _data, _data.length );
                                    elLog( "[drNetworkParse::downloadFile::cb::cb] SUCCESS retrieving data:" + _data.length + ":" + m_parseFileData.length );
                                    m_wasActionSuccessfull = true;
                                }
                                else {
                                    m_wasActionSuccessfull = false;
                                    m_actionError = _e.toString();
                                    elLog( "[drNetworkParse::downloadFile::cb::cb] FAILED:" + m_actionError );
                                }
                                // Cleared after the bytes are stored, so getFileData is ready as
                                // soon as polling sees false.
                                m_isActionInProgress = false;
                            }
                        });
                    }
                }
                else {
                    m_isActionInProgress = false;
                    m_wasActionSuccessfull = false;
                    m_actionError = _e.toString();
                    elLog( "[drNetworkParse::downloadFile::cb] FAILED:" + m_actionError );
                }
            }
        });
    }


    /**
     * Return byte size of the previous file previously downloaded.
     * @return	int
     */
    public int getFileDataSize() {
        if( m_parseFileData == null )
            elLog( "[drNetworkParse::getFileDataSize] NO DATA" );
        else
            elLog( "[drNetworkParse::getFileDataSize] " + m_parseFileData );
        // Returns 0 until a download has succeeded.
        return m_parseFileData != null ? m_parseFileData.length : 0;
    }


    /**
     * Return raw data of the previous file previously downloaded.
     * @return	byte[]
     */
    public byte [] getFileData() {
        // Returns the stored array itself, so edits by the caller show in later reads until the
        // next successful download replaces it.
        return m_parseFileData;
    }


    //===========================================================================
    // Error reporting
    //===========================================================================
    public boolean isActionInProgress() {
        return m_isActionInProgress;
    }
    public boolean areCommitsPending() {
        // True while any commit or erase callback is still outstanding, however many were started.
        return m_pendingCommitCount != 0;
    }
    public boolean wasActionSuccessfull() {
        // Meaningful once isActionInProgress is false after a single action; overlapping actions
        // overwrite it.
        return m_wasActionSuccessfull;
    }
    public String getActionErrorString() {
        // Can still hold text from an earlier failure after a later success.
        return m_actionError;
    }


    //===========================================================================
    // Debug Logging
    //===========================================================================
    public void elLog( String _text ) {
        // Debug output is written only while s_verbose is set.
        if( s_verbose )
            Log.d( "elLog:", _text );
    }
    public void elError( String _text ) {
        // Written whatever s_verbose is, under the same tag as elLog with an "ERROR: " prefix.
        Log.d( "elLog:", "ERROR: " + _text );
    }
 }
