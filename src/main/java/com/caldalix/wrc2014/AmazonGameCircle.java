/*
 * Connects the game to Amazon GameCircle through static methods. onResume initializes the client,
 * and the ready callback stores it, records sign-in and starts asynchronous fetches of the local
 * player and the achievement list into static fields. Achievement queries read that list only
 * while its state is AS_loaded. Leaderboard scores load in two steps: getPageInt clears
 * m_scoresLoaded and requests scores, the callback builds a Page of Entry rows, and callers poll
 * areScoresLoaded before reading rows by index. The calls that reach the service return without
 * effect while s_agsClient is null.
 */
package com.caldalix.wrc2014;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

public class AmazonGameCircle implements AGSignedInListener
{
    private final static String 	LOG_TAG 	= "GameCircle";
    /**
     * Set by the constructor; serves as the sign-in listener and as the outer instance that the
     * score callback needs to create the inner Page and Entry objects, so an AmazonGameCircle must
     * be constructed before scores arrive.
     */
    private static AmazonGameCircle ms_self 	= null;


    /**
     * Achievements from the last successful fetch; the readers look at it only when
     * s_achievementState is AS_loaded.
     */
    private static List<Achievement> s_achBuffer        	= null;
    /**
     * Null until onServiceReady sets AS_loading; AS_unknown is never assigned in this class.
     */
    private static AchievementState s_achievementState      = null;
    /**
     * Taken from isSignedIn when the client becomes ready, then kept current by
     * onSignedInStateChange.
     */
    private static boolean          ms_isAuthorized		= false;
    private boolean                 m_loginFailed           = false;
    /**
     * Alias of the local player, filled by the player callback; while it is null, getPlayerName
     * returns "UNKNOWN".
     */
    private static String           m_playerName            = null;  
    /**
     * Used to pick out the local player's own row in a loaded score page; while it is null no row
     * matches, so the rank stays 0.
     */
    private static String           m_playerID              = null;
    public  static AmazonGamesClient s_agsClient             = null;
    /**
     * Rank of the local player in the last loaded page, or 0 when the player is not among its
     * rows.
     */
    private static int              m_playerRank            = 0;
    private int                     m_loginState            = 0;
    private boolean                 m_cancelled             = false;
    /**
     * False from the moment getPageInt sends a request until that request succeeds, and it stays
     * false if the request fails.
     */
    static boolean                  m_scoresLoaded          = false;
    /**
     * The whole page is replaced in one assignment, so readers keep seeing the previous page until
     * a new one is complete.
     */
    private static Page             m_scores                = null;  
    private enum AchievementState
    {
    	AS_unknown,
    	AS_loading,
    	AS_failed,
    	AS_loaded;
    }

    /**
     * Inside this class, the name Entry means this inner class rather than the package-level
     * Entry.
     */
    class Entry
    {
    	int     rank;
    	long    data;
    	String  playerName;    
    }

    /**
     * entries is a raw Vector of Entry objects; numEntries is its size, and the index checks in
     * the readers compare against it.
     */
    class Page
    {
    	Vector entries;
    	int    numEntries;
    }   
    
    
	public static boolean isAuthorized()
	{
		return ms_isAuthorized;
	}

	// =====================
	public static int getLoginState()
	{
		// Reports only whether a client exists, not whether the player is signed in: 1 after
		// onServiceReady has run, 0 before then or after logout.
		int ret = 0;
		if( s_agsClient != null )
			ret = 1;
		return ret;
	}  


	// =====================
	public static void logout()
	{
		if( s_agsClient != null )
    	{
    		// The reference is cleared after shutdown so that later calls become no-ops until
    		// onResume initializes the client again.
    		AmazonGamesClient.shutdown();
    		s_agsClient = null;
    	}
	}
	
	
	// =====================
	// Get the player name
	public static String getPlayerName() 
	{
		String ret = "UNKNOWN";
		if (m_playerName != null)
		{
			ret = m_playerName;
		}
		return ret;
	
	}  


	// =====================
	// Get the player rank
	public static int getPlayerRank() 
	{
		return m_playerRank;
	}
	
	
    
	// =====================
	// Returns the number of achivements earned by the current user.
	public static int getNumberOfAchievementsAwarded()
	{
		int ret = 0;
		// Counts unlocked entries; with any other state, including null, the result is 0.
		if( s_achievementState == AchievementState.AS_loaded )
		{
			for( Achievement a : s_achBuffer ) 
            {
				if( a.isUnlocked() )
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
		if( s_achievementState == AchievementState.AS_loaded )
		{
			for( Achievement a : s_achBuffer ) 
            {
				// The first entry with a matching id decides the answer; when no entry matches,
				// the method logs and returns false.
				if( _id.equals(a.getId()))
				{
					return a.isUnlocked();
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
    

  //===========================
    static EnumSet<AmazonGamesFeature> s_wrcGameCircleFeatures =  EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);

  //===========================
        static AmazonGamesCallback  ag_callback = new AmazonGamesCallback() {
            @Override
            public void onServiceNotReady(AmazonGamesStatus reason) {
                Log.i(LOG_TAG,"Unable to init service");
            }

            @Override
            public void onServiceReady(AmazonGamesClient amazonGamesClient) {
                Log.i(LOG_TAG,"Amazon Games Client READY");
                // Stored before the fetches start, so getLoginState reports 1 from this point on.
                s_agsClient = amazonGamesClient;

                //Update our login status.
                PlayerClient playerClient = s_agsClient.getPlayerClient();
                ms_isAuthorized = playerClient.isSignedIn();
                // Registers the instance so that later sign-in changes update ms_isAuthorized
                // through onSignedInStateChange.
                playerClient.setSignedInListener(ms_self);

                //fetch the player name
                AGResponseHandle<RequestPlayerResponse> handlePlayer = playerClient.getLocalPlayer();
                handlePlayer.setCallback(new AGResponseCallback<RequestPlayerResponse>() {
                    @Override
                    public void onComplete(RequestPlayerResponse result) {
                        if (result.isError()) {
                            Log.i(LOG_TAG,"Error retrieving Player Profile");
                        } else {
                            Player p = result.getPlayer();
                            m_playerName = p.getAlias();
                            m_playerID = p.getPlayerId();
                            Log.i(LOG_TAG,"Player Profile Retrieved. Name:" + m_playerName + " ID:" + m_playerID);

                        }
                    }
                });

                //Fetch the achievements
                AchievementsClient achClient = s_agsClient.getAchievementsClient();
                // Marked as loading before the request, so the readers report the achievements as
                // not available until the callback runs.
                s_achievementState = AchievementState.AS_loading;
                AGResponseHandle<GetAchievementsResponse> handle = achClient.getAchievements();
                handle.setCallback(new AGResponseCallback<GetAchievementsResponse>() {
                    @Override
                    public void onComplete(GetAchievementsResponse result) {
                        if (result.isError()) {
                            Log.i(LOG_TAG,"Error retrieving achievements");
                            s_achievementState = AchievementState.AS_failed;
                        } else {
                            Log.i(LOG_TAG,"Achievements returned");
                            s_achievementState = AchievementState.AS_loaded;
                            // The list is replaced only on success; after an error the old list
                            // remains, but AS_failed keeps the readers from using it.
                            s_achBuffer = result.getAchievementsList();
                            for( Achievement a : s_achBuffer ) {
                            	
                            	Log.i(LOG_TAG,"   " + a.getId() + " " + a.isUnlocked());
                            }
                        }

                    }
                });
            }
        };


    public AmazonGameCircle()
    {
        ms_self = this;
    }

    public void onResume()
    {
        // Runs on every resume, so each time the client becomes ready the player and the
        // achievements are fetched again.
        AmazonGamesClient.initialize(MainWindow.s_activity, ag_callback,s_wrcGameCircleFeatures);
    }

    public void onPause()
    {
        // Release runs only after the client has become ready at least once; s_agsClient itself
        // stays set, so getLoginState still returns 1.
        if (s_agsClient != null)
        {
            AmazonGamesClient.release();
        }
    }

    // =========================
    //This method is called when the Player turns signs in or out.
    @Override
    public void onSignedInStateChange(boolean isSignedIn)
    {
        Log.i(LOG_TAG, "[onSignedInStateChange] new state:" + isSignedIn);
        ms_isAuthorized= isSignedIn;
    }

 // ===================
    // Show the leaderboard
    public static void		showLeaderboard(final String _id)
    {
        Log.i(LOG_TAG, "showLeaderboard:" + _id);

        if( s_agsClient != null  )
        {
        	// A player who is not signed in gets the general GameCircle screen instead of the
        	// leaderboard overlay.
        	if( ms_isAuthorized )
        	{
	
	            LeaderboardsClient lbClient = s_agsClient.getLeaderboardsClient();
                lbClient.showLeaderboardOverlay(_id);
        	}
        	else
        	{
        		s_agsClient.showGameCircle();
        	}
        }
    }


 // ===================
 //Show the current list of achievements
 public static void  showAchievements()
 {
	 if( s_agsClient != null )
     {
         if( ms_isAuthorized )
         {
        	 // Show the achievements overlay.
        	 AchievementsClient achClient = s_agsClient.getAchievementsClient();
        	 achClient.showAchievementsOverlay();
         }
         else
         {
           s_agsClient.showGameCircle();
         }
     }
 }

    // ======================
    public static void addAchievement(final String _id)
    {
        Log.i(LOG_TAG,"Adding achievement:" + _id);
        if( s_agsClient == null )
            return;

        //Unlock the achievement
        AchievementsClient achClient = s_agsClient.getAchievementsClient();
        // A progress value of 100 unlocks the achievement outright; the local achievement list is
        // not touched, so hasAchievement keeps its old answer until the next fetch.
        AGResponseHandle<UpdateProgressResponse> handle = achClient.updateProgress(_id,100.0f);
        //Set up a callback to deal with the network call.
        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
            @Override
            public void onComplete(UpdateProgressResponse result) {
                //first check the request status
                if (result.isError()) {
                    Log.i(LOG_TAG,"Error unlocking achievement:" + _id);
                } else {
                    Log.i(LOG_TAG,"Achievement unlocked:" + _id);
                }
            }
        });
        
       
    }
    
 // =======================
    // Post the score to the given leaderboard
    public static void     postLeaderboardScore(final String _leaderboard, final long   _score )
    {
    	if( s_agsClient != null )
        {
            Log.i(LOG_TAG, "[postLeaderboardScore] Posting score:" + _score + " " + _leaderboard);
            LeaderboardsClient lbClient = s_agsClient.getLeaderboardsClient();
            // The outcome is only logged; nothing local changes on either success or error.
            AGResponseHandle<SubmitScoreResponse> handle = lbClient.submitScore(_leaderboard, _score);
            //Set up a callback when the service sends the result back
            handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() {
                @Override
                public void onComplete(SubmitScoreResponse result) {
                    //first check the request status
                    if (result.isError()) {
                        Log.i(LOG_TAG,"Error submitting score");
                    } else
                    {
                        Log.i(LOG_TAG,"Score submitted");
                    }
                }
            });
        }
    }

    
    // =====================
    public static boolean	areScoresLoaded() 
    {
        return m_scoresLoaded;
    }


    // =====================
    public static void	getPageInt(final String _leaderboard)
    {
        if( s_agsClient != null )
        {
            // Cleared before the request so that pollers wait; on error it stays false and
            // m_scores keeps the previous page.
            m_scoresLoaded = false;
            AGResponseHandle<GetScoresResponse> handle = s_agsClient.getLeaderboardsClient().getScores(_leaderboard);
            handle.setCallback(new AGResponseCallback<GetScoresResponse>() {
                @Override
                public void onComplete(GetScoresResponse result) {
                    if (result.isError()) {
                        Log.i(LOG_TAG,"Error loading scores:" + _leaderboard);
                    } else {
                        Page page = ms_self.new Page();
                        page.entries = new Vector();
                        // Reset first so that a player who is absent from this page reports rank
                        // 0.
                        m_playerRank = 0;
                        for( Score s : result.getScores() ) {
                            Entry e = ms_self.new Entry();
                            e.rank = s.getRank();
                            e.data = s.getScoreValue();
                            e.playerName = s.getPlayer().getAlias();
                            page.entries.add(e);
                            // Example: rows with ranks 1, 2 and 3 where the rank 2 row holds
                            // m_playerID leave m_playerRank at 2.
                            if( s.getPlayer().getPlayerId().equals(m_playerID) )
                                m_playerRank = e.rank;
                        }
                        page.numEntries = page.entries.size();
                        m_scores = page;
                        m_scoresLoaded = true;
                    }
                }
            });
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
}
