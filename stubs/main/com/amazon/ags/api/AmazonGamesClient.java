package com.amazon.ags.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

/**
 * Stand-in for Amazon GameCircle's client (a sign-in and game service, not rebuilt): the service is
 * ready later on the main looper, and its player, achievements and leaderboards live in memory for
 * the process (see PlayerClient, AchievementsClient, LeaderboardsClient for the test's seeding).
 */
public class AmazonGamesClient
{
	/** Action of the Intent that the overlays start; EXTRA_SCREEN names what is shown, EXTRA_ID which leaderboard. */
	public static final String	ACTION_SHOW		= "com.amazon.ags.standin.SHOW";
	public static final String	EXTRA_SCREEN	= "screen";
	public static final String	EXTRA_ID		= "id";

	private static Activity		s_activity;

	/**
	 * _features is never read, so every client works whatever was asked, unlike GameCircle, which
	 * brings up only the features listed at initialize.
	 */
	public static void initialize(Activity _activity, final AmazonGamesCallback _callback, EnumSet<AmazonGamesFeature> _features)
	{
		s_activity = _activity;
		post(() -> _callback.onServiceReady(new AmazonGamesClient()));
	}

	public static void shutdown()
	{
		s_activity = null;
	}

	public static void release()
	{
		// Nothing is held for a paused activity.
	}

	public PlayerClient getPlayerClient()				{ return new PlayerClient(); }
	public AchievementsClient getAchievementsClient()	{ return new AchievementsClient(); }
	public LeaderboardsClient getLeaderboardsClient()	{ return new LeaderboardsClient(); }

	public void showGameCircle()
	{
		show("gamecircle", null);
	}

	/** Starts the Intent of a GameCircle screen on the activity that initialized the service. */
	public static void show(String _screen, String _id)
	{
		s_activity.startActivity(new Intent(ACTION_SHOW).putExtra(EXTRA_SCREEN, _screen).putExtra(EXTRA_ID, _id));
	}

	/** Runs an answer later on the main looper. */
	public static void post(Runnable _answer)
	{
		new Handler(Looper.getMainLooper()).post(_answer);
	}
}
