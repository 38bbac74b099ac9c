/*
 * Connects the game to Google Play Games through GameHelper, exposed as static methods. onCreate
 * creates the helper, installs a sign-in listener, starts connecting and sets m_loginState to 2.
 * The listener sets it to 3 on failure, or to 4 on success, and in that case loads achievements
 * and leaderboard metadata; AchievementResults later sets it to 1 once achievements arrive. Score
 * pages load in two steps: getPageInt requests the top 25, LeaderboardScoreResults builds a Page
 * of Entry rows, and callers poll areScoresLoaded before reading rows by index. onStart, onStop
 * and onActivityResult pass the lifecycle on to the helper.
 */
package com.caldalix.wrc2014;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Vector;

//=================
//GPlay Service Code
//The main GPlay login/logout/achievement code is located below.
public class GPlayActivity
{
    private final static String     LOG_TAG = "GPlay";
    private View                    m_signInButton;

    /**
     * Set in onCreate; until then isAuthorized, getLoginState, getPlayerName and getPlayerRank
     * return their defaults.
     */
    private static 	GPlayActivity 		s_gplayActivity = null;
    /**
     * Instance field, read by the static methods through s_gplayActivity and written only by the
     * sign-in listener and onCreate.
     */
    public boolean 	                    m_isAuthorized;
    private boolean                     m_loginFailed;
    static public String                m_playerName;  
    static public String                m_playerID;  
    /**
     * Created in onCreate; the calls that need the API client skip their work while it is null.
     */
    static private GameHelper           m_helper = null;  
    /**
     * Rank of the local player in the last loaded page, or 0 when the player is not on it.
     */
    static public int                   m_playerRank;
    static boolean                      m_scoresLoaded      = false;
    static public Page             	    m_scores            = null;  
    /**
     * Values: 0 before onCreate, 2 while signing in, 3 after a failed sign-in, 4 after a
     * successful sign-in, and 1 once the achievements have loaded.
     */
    static public int                   m_loginState        = 0;
    /**
     * Read by the achievement queries only while s_achievementState is AS_loaded.
     */
    static public AchievementBuffer     s_achBuffer         = null;
    static public AchievementState 	    s_achievementState  = null;
    /**
     * Leaderboard metadata; each successful metadata load releases the previous buffer and stores
     * the new one.
     */
    static public LeaderboardBuffer     s_lbBuffer          = null;
    private boolean                     m_cancelled         = false;
    
    /**
     * Request codes passed to startActivityForResult for the achievements and leaderboard screens.
     */
    private static final int REQUEST_ACHIEVEMENTS = 9898;
    private static final int REQUEST_LEADERBOARD = 9899;

    public static boolean	isAuthorized()
    {
        return (s_gplayActivity != null ? s_gplayActivity.m_isAuthorized : false);
    }

    // =====================
    public static int  getLoginState()
    {
        return (s_gplayActivity != null ? m_loginState : 0);
    }


    // =====================
    public static void	logout()
    {
        if( s_gplayActivity != null  &&  m_helper != null )
        {
            Log.i(LOG_TAG, "[logout] Logging out...");
            // This method does not itself clear m_isAuthorized or m_loginState.
            m_helper.signOut();
        }
        else
        {
            Log.i(LOG_TAG, "[logout] No activity active");
        }
    }

    // =====================
    // Get the player name
    public static String	getPlayerName()
    {
        return s_gplayActivity != null ? m_playerName : "UNKNOWN";
    }


    // =====================
    // Get the player rank
    public static int getPlayerRank()
    {
        return s_gplayActivity != null ? m_playerRank : 0;
    }


    // =====================
    // Tell google play to send us a bunch of achievement data
    public static void loadAchievements()
    {
        // Only a signed-in player gets a reload; passing false lets the service answer from its
        // cache rather than forcing a fresh load.
        if( m_helper != null  &&  isAuthorized() )
        {
            Games.Achievements.load(m_helper.getApiClient(), false).setResultCallback( new AchievementResults());
            // Marks the achievements as loading, so the readers report them as not available until
            // AchievementResults runs.
            s_achievementState = AchievementState.AS_loading;
        }
    }

    // =====================
    // Returns the number of achivements earned by the current user.
    public static int getNumberOfAchievementsAwarded()
    {
        int ret = 0;
        if( s_achievementState == AchievementState.AS_loaded )
        {
            for( Achievement a : s_achBuffer )
            {
                // Only achievements in the unlocked state are counted; any state other than
                // AS_loaded, including null, gives 0.
                if (a.getState() == Achievement.STATE_UNLOCKED)
                    ret++;
            }
        }
        else
        {
            Log.i(LOG_TAG, "Achievements not available:" + s_achievementState);
        }
        Log.i(LOG_TAG, "Achievement Awarded:" + ret);
        return ret;
    }


    // =====================
    // Returns whether or not the current user has achieved the specified achievement..
    public static boolean hasAchievement(String _id)
    {
        boolean ret = false;
        if (s_achievementState == AchievementState.AS_loaded)
        {
            for( Achievement a : s_achBuffer )
            {
                // The first achievement with a matching id decides the answer; when no id matches,
                // the method logs and returns false.
                if( _id.equals(a.getAchievementId()))
                {
                    return (a.getState() == Achievement.STATE_UNLOCKED);
                }
            }

            Log.i(LOG_TAG, "Unable to find achievement:" + _id );
        }
        else
        {
            Log.i(LOG_TAG, "Achievements not available:" + s_achievementState);
        }
        return ret;
    }

    // ======================
    public static void  addAchievement(String _id)
    {
    	if (m_helper != null)
        {
            // The unlock is sent without a callback, and s_achBuffer is not updated, so
            // hasAchievement keeps its old answer until the next load.
            Games.Achievements.unlock(m_helper.getApiClient(), _id);
        }
    }


    // ===================
    // Show the leaderboard
    public static void showLeaderboard(final String _id)
    {
        Log.i(LOG_TAG, "showLeaderboard:" + _id);
        if( isAuthorized() && m_helper != null )
        {

        	// The intent is built and the activity started on a new thread; a null intent is
        	// logged, and any exception from starting the activity is caught and logged.
        	new Thread(new Runnable() 
        	{
			    public void run() 
			    {
			        Intent intent = Games.Leaderboards.getLeaderboardIntent(m_helper.getApiClient(), _id);
			        if( intent == null )
			        {
			            Log.i(LOG_TAG, "showLeaderboard: Missing intent for id:" + _id);
			        }
			        else
			        {
			            try
			            {
			                MainWindow.s_activity.startActivityForResult(intent,REQUEST_LEADERBOARD );
			            }
			            catch( Exception e)
			            {
			                Log.i(LOG_TAG, "showLeaderboard: Exception:" + e);
			            }
			        }   
			    }
			}).start();
        }
        else
        {
            // A player who is not signed in is sent into a user-started sign-in instead of the
            // leaderboard.
            Log.i(LOG_TAG, "showLeaderboard: Not Authorized");
            if( m_helper != null )
            {
                m_helper.beginUserInitiatedSignIn();
            }
        }
    }


    // =======================
    // Post the score to the given leaderboard
    public static void     postLeaderboardScore(String _leaderboard, long _score) 
    {
    	if ( s_gplayActivity != null  && m_helper != null )
    	{
            // Sent without a result callback, so neither success nor failure is reported back
            // here.
            Games.Leaderboards.submitScore(m_helper.getApiClient(), _leaderboard, _score);
    	}
    	else
    		Log.e(LOG_TAG, "[postLeaderboardScore] Missing activity!");
    }

    
    // =====================
    public static boolean	areScoresLoaded()
    {
        return m_scoresLoaded;
    }

  
    
    // =====================
    public static void	getPageInt(final String _leaderboard)
    {
        if ( m_helper != null)
        {
            m_scoresLoaded = false;
            // Asks for at most 25 of the top all-time public scores; the rows arrive in
            // LeaderboardScoreResults.
            Games.Leaderboards.loadTopScores(m_helper.getApiClient(), _leaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25).setResultCallback(new LeaderboardScoreResults());
        }
    }



    public static int getLoadedScoreCount()
    {
    	// Returns 0 and logs an error while no page has loaded yet.
    	int ret = 0;
    	if (m_scores == null)
    	{
    		Log.e(LOG_TAG, "MISSING scores!");
    	}
    	else
    	{
            ret = m_scores.numEntries;
    	}
    	return ret;
    }


    
    public static int getLoadedScoreRank(int _index)
    {
    	int ret = 0;
    	if( m_scores == null )
    	{
    		Log.e(LOG_TAG, "[getLoadedScoreRank] MISSING scores!");
    	}
    	else if( _index >= m_scores.numEntries )
    	{
    		Log.e(LOG_TAG, "[getLoadedScoreRank] Entry index out of bounds.  idx:" + _index + " available:" + m_scores.numEntries);
    	}
    	else
    	{
    		Entry e = (Entry)m_scores.entries.elementAt(_index);
    		ret = e.rank;
    	}
    	return ret;
    }
    
    
    
    public static long getLoadedScoreData(int _index)
    {
    	long ret = 0;
    	if( m_scores == null )
    	{
    		Log.e(LOG_TAG, "[getLoadedScoreData] MISSING scores!");
    	}
    	else  if( _index >= m_scores.numEntries )
    	{
    		Log.e(LOG_TAG, "[getLoadedScoreData] Entry index out of bounds.  idx:" + _index + " available:" + m_scores.numEntries);
    	}
    	else
    	{
    		Entry e = (Entry)m_scores.entries.elementAt(_index);
    		ret = e.data;
    	}
    	return ret;
    }
    

    public static String 	getLoadedScorePlayerName(int _index)
    {
    	// "UNKNOWN" is returned when no page has loaded or the index is past the end.
    	String ret = "UNKNOWN";
    	if( m_scores == null )
		{
			Log.e(LOG_TAG, "[getLoadedScorePlayerName] MISSING scores!");
		}
		else  if( _index >= m_scores.numEntries )
		{
    		Log.e(LOG_TAG, "[getLoadedScorePlayerName] Entry index out of bounds.  idx:" + _index + " available:" + m_scores.numEntries);
		}
		else
		{
			Entry e = (Entry)m_scores.entries.elementAt(_index);
			ret = e.playerName;
		}
    	return ret;
    }

    // Show the achievements 
    public static void  showAchievements() 
    {
    	Log.i(LOG_TAG, "showAchievements:");
    	// Uses the same pattern as showLeaderboard: open the screen on a new thread when signed
    	// in, otherwise start a user-initiated sign-in.
    	if( isAuthorized() && m_helper != null )
        {
            new Thread(new Runnable()
            {
                public void run()
                {
	            	Intent intent = Games.Achievements.getAchievementsIntent(m_helper.getApiClient());
	            	if( intent == null )
			    	{
			    		Log.i(LOG_TAG, "[GPlayActivity:showAchievement] Missing intent");
			    	}
			    	else
                    {
	            		try 
                        {   // TODO:  Ahhhh...not sure I understand this.. :-(   Can this call onActivityResult?
                            MainWindow.s_activity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
	        		    } 
                        catch( Exception e)
                        {
	        		    	Log.i(LOG_TAG, "[GPlayActivity:showAchievement] Exception:" + e);
	        		    }
	            	}
	    		}
            }).start();
    	}
    	else
    	{
    		Log.i(LOG_TAG, "[GPlayActivity:showAchievement] Not Authorized");
	        if( m_helper != null )
            {
                m_helper.beginUserInitiatedSignIn();
            }                                                       
	    }
      }




    public GPlayActivity()
    {
    }

    public void onCreate()
    {
        Log.i(LOG_TAG, "onCreate:Call");

        // Publishes this instance so that the static accessors stop returning their defaults.
        s_gplayActivity = this;

        // Create the helper, passing it our context and the desired clients.  
        m_isAuthorized  = false;
        m_loginFailed   = false;
        m_loginState    = 0;

        // The helper is built on MainWindow.s_activity, so that activity must already be set
        // before onCreate runs.
        m_helper = new GameHelper(MainWindow.s_activity, GameHelper.CLIENT_GAMES);
        m_helper.enableDebugLog(true, "GPlayActivity");
        
        // Initialize the google play services library
        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener()
        {
	          public void onSignInFailed()
              {
	        	  	Log.i(LOG_TAG, "SIGN IN FAILED");

	        	    m_isAuthorized	= false; 
	        	    m_loginFailed	= true;

	        	    //Mark the method as done, and return
	        	    m_loginState	= 3;
	        	    if(MainWindow.s_activity == null)
                    {
	        	    	Log.i(LOG_TAG, "MainWindow.s_activity - NULL");
	        	    } 
                    else
                    {
	        	        // Flags the main window that the Play Games step has finished, the same
	        	        // way the success path does.
	        	        MainWindow.s_activity.m_backFromGPlay = true;
	        	    }
	          }

	          public void onSignInSucceeded() 
              {
		        Log.i(LOG_TAG, "SIGN IN");
		        Log.i(LOG_TAG, "sign in success");
		           	
		        // Login successful
		        // Get the google play services player name and store it out
		        Player p = Games.Players.getCurrentPlayer(m_helper.getApiClient());
	
		        // With no current player the name becomes "???" and m_playerID keeps whatever it
		        // held before.
		        if (p == null) 
	            {
		            Log.w(LOG_TAG, "Error: GamesClient.getCurrentPlayer() is NULL!");
		            m_playerName = "???";
	            }
	            else
	            {
		            m_playerID = p.getPlayerId();
		            m_playerName = p.getDisplayName();
	            }
	                        
	            Log.i(LOG_TAG, "[onSignInSucceded] Player Name:" + m_playerName);
	            // Set our authorization flag.  True!
	            m_isAuthorized = true;
	            m_loginFailed = false;
	                        
	            //Mark the method as done, and return
	            m_loginState = 4;

	            // Passing true forces a fresh load from the service rather than a cached answer;
	            // AchievementResults then sets m_loginState to 1.
	            Games.Achievements.load(m_helper.getApiClient(), true).setResultCallback( new AchievementResults());
	   	        s_achievementState = AchievementState.AS_loading;
	   	        
	   	        // Also forces a fresh load; LeaderboardMetaResults swaps the result into
	   	        // s_lbBuffer.
	   	        Games.Leaderboards.loadLeaderboardMetadata(m_helper.getApiClient(),true).setResultCallback(new LeaderboardMetaResults());

		        if(MainWindow.s_activity == null )
                {
		        	Log.i(LOG_TAG, "MainWindow.s_activity - NULL");
		        } 
                else
                {
		        	MainWindow.s_activity.m_backFromGPlay = true;
		        }
	          }           
    	     
    };

    // The listener is installed before onStart starts the connection, so the listener is in place
    // before any sign-in result comes back.
    m_helper.setup(listener);
    	
    // Set the flag so we know we are logging in now (so our main loop knows as well)
    m_helper.onStart(MainWindow.s_activity);
    	
    // 2 marks sign-in as in progress until the listener sets 3 or 4.
    m_loginState = 2;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        if( m_helper != null )
        {
            // Passes results on to the helper, including those for sign-in screens the helper
            // starts.
            m_helper.onActivityResult(requestCode, resultCode, data);
        }
    } 
  
                 
    public void onStart() 
    {
        Log.i(LOG_TAG, "onStart:Call");
        if( m_helper != null )
        {
            // Lets the helper connect again when the activity restarts.
            m_helper.onStart(MainWindow.s_activity);
        }
    }

    public void onStop()
    {
    	Log.i(LOG_TAG, "onStop:Call");
    	if( m_helper != null )
        {
    	    // Lets the helper disconnect while the activity is stopped.
    	    m_helper.onStop();
    	}
    }

    /**
     * Fields of this type start as null; AS_unknown is never assigned, and AchievementResults
     * sets AS_failed when a load fails.
     */
    public enum AchievementState
    {
    	AS_unknown,
    	AS_loading,
    	AS_failed,
    	AS_loaded;
    }

    // Callback for the leaderboard meta data
    class LeaderboardMetaResults implements ResultCallback<Leaderboards.LeaderboardMetadataResult>
	{
		@Override
		public void onResult(Leaderboards.LeaderboardMetadataResult result) 
		{
	      // On failure s_lbBuffer keeps whatever it held before; on success the old one is released.
	      if (result.getStatus().isSuccess()) 
	      {
	        Log.i(LOG_TAG, "Leaderboard metadata loaded");
	        if (s_lbBuffer != null)
	            s_lbBuffer.release();
	        // The new buffer is kept until the next successful load releases it.
	        s_lbBuffer = result.getLeaderboards();
	      }
	      else
	      {
	           Log.i(LOG_TAG, "Error loading leaderboard metadata:" + result.getStatus());
	      }
		}
    }

    // Callback for a page of leaderboard scores
    static class LeaderboardScoreResults implements ResultCallback<Leaderboards.LoadScoresResult>
	{
		@Override
		public void onResult(Leaderboards.LoadScoresResult result) 
		{
	      // A fresh Page is built and assigned only once it is complete, so readers never see a
	      // half-filled page.
	      Page page = new Page();
	      page.entries = new Vector();
	      // Reset first so that a player who is absent from this page reports rank 0.
	      m_playerRank = 0;
	      for( LeaderboardScore s : result.getScores() )
	      {
	          Entry e = new Entry();
	          // The rank arrives as a long and is narrowed to int to fit Entry.rank.
	          e.rank = (int)s.getRank();
	          e.data = s.getRawScore();
	          e.playerName = s.getScoreHolderDisplayName();
	          page.entries.addElement(e);
	          // The row holding the signed-in player's id sets m_playerRank; for example, if that
	          // player's row is rank 7, m_playerRank becomes 7.
	          if( s.getScoreHolder().getPlayerId().equals(m_playerID) )
	              m_playerRank = e.rank;
	      }
	      page.numEntries = page.entries.size();
	      m_scores = page;
	      // Set last, after m_scores is assigned, so a poller that sees true always finds the new
	      // page.
	      m_scoresLoaded = true;
		}
    }
}
