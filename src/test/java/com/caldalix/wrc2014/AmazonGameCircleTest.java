/*
 * Robolectric tests for the static AmazonGameCircle API, driven through MainWindow's lifecycle.
 * Each test switches the manifest flag fb.isGameCircle on before MainWindow is built, and tearDown
 * switches it off and resets the static client state. Sign-in, achievement and score results
 * arrive as main-looper tasks, so each check that depends on them comes after idle(). Because the
 * API keeps its state in static fields, serviceAndPlayer clears them by reflection before it
 * checks the initial values.
 */
package com.caldalix.wrc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleTest
{
    private ActivityController<MainWindow> m_controller;

    /**
     * Returns the package's live meta-data bundle, so a put here changes the manifest values the
     * app sees the next time it reads them.
     */
    static Bundle metaData()
    {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.caldalix.wrc2014").applicationInfo.metaData;
    }

    /**
     * State set by posted callbacks becomes visible only after this has run the queued main-looper
     * tasks.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen named by the Intent that the last overlay started on MainWindow. */
    private String shown()
    {
        return shadowOf(m_controller.get()).getNextStartedActivity().getStringExtra(AmazonGamesClient.EXTRA_SCREEN);
    }

    @Before
    public void gameCircleBuild()
    {
        // Must be set before MainWindow is built so that build takes the GameCircle path; tearDown
        // puts back false.
        metaData().putBoolean("fb.isGameCircle", true);
        PlayerClient.setLocalPlayer("Ace", "ace");
    }

    @After
    public void tearDown()
    {
        // Every test must assign m_controller, or this line throws a NullPointerException.
        m_controller.pause().stop().destroy();
        metaData().putBoolean("fb.isGameCircle", false);
        // The client state is static, so the signed-in state, the achievements and the scores are
        // reset for the next test.
        PlayerClient.setSignedIn(true);
        AchievementsClient.reset();
        LeaderboardsClient.reset();
    }

    @Test
    public void serviceAndPlayer()
    {
        // Clearing these makes the login state start at 0 and the name at UNKNOWN even if another
        // test ran first.
        ReflectionHelpers.setStaticField(AmazonGameCircle.class, "s_agsClient", null);
        ReflectionHelpers.setStaticField(AmazonGameCircle.class, "m_playerName", null);
        m_controller = Robolectric.buildActivity(MainWindow.class).create().start();
        assertEquals(0, AmazonGameCircle.getLoginState());
        assertEquals("UNKNOWN", AmazonGameCircle.getPlayerName());
        // Sign-in is tied to resume: the state is still 0 after create and start, and turns to 1
        // once resume's posted work has run.
        m_controller.resume();
        idle();
        assertEquals(1, AmazonGameCircle.getLoginState());
        assertTrue(AmazonGameCircle.isAuthorized());
        assertEquals("Ace", AmazonGameCircle.getPlayerName());

        PlayerClient.setSignedIn(false);
        // The sign-out is seen only after the looper runs, so isAuthorized still reports the
        // cached true here.
        assertTrue(AmazonGameCircle.isAuthorized());
        idle();
        assertFalse(AmazonGameCircle.isAuthorized());

        // Pausing keeps the login state; only logout drops it to 0.
        m_controller.pause();
        assertEquals(1, AmazonGameCircle.getLoginState());
        AmazonGameCircle.logout();
        assertEquals(0, AmazonGameCircle.getLoginState());
        // Without a client an achievement is dropped.
        AmazonGameCircle.addAchievement("first_win");
    }

    @Test
    public void achievements()
    {
        AchievementsClient.defineAchievement("first_win");
        AchievementsClient.defineAchievement("champion");
        m_controller = Robolectric.buildActivity(MainWindow.class).setup();
        idle();
        assertEquals(0, AmazonGameCircle.getNumberOfAchievementsAwarded());
        AmazonGameCircle.addAchievement("first_win");
        idle();
        // The list is fetched again when the game resumes.
        m_controller.pause().resume();
        idle();
        // Only first_win was awarded; champion is defined but not awarded, and an unknown id also
        // reads false.
        assertEquals(1, AmazonGameCircle.getNumberOfAchievementsAwarded());
        assertTrue(AmazonGameCircle.hasAchievement("first_win"));
        assertFalse(AmazonGameCircle.hasAchievement("champion"));
        assertFalse(AmazonGameCircle.hasAchievement("unknown"));

        AmazonGameCircle.showAchievements();
        // Signed in, the achievements screen is requested; signed out, the gamecircle screen is
        // requested instead.
        assertEquals("achievements", shown());
        PlayerClient.setSignedIn(false);
        idle();
        AmazonGameCircle.showAchievements();
        assertEquals("gamecircle", shown());
    }

    @Test
    public void leaderboards()
    {
        // Rival posts first; the switch to Ace takes effect only after pause and resume, so the
        // board ends up holding two players.
        PlayerClient.setLocalPlayer("Rival", "rival");
        m_controller = Robolectric.buildActivity(MainWindow.class).setup();
        idle();
        AmazonGameCircle.postLeaderboardScore("lb_time", 900);
        PlayerClient.setLocalPlayer("Ace", "ace");
        m_controller.pause().resume();
        idle();
        // The board keeps Ace's 500 over the later 400 and ranks the higher value first: Rival's
        // 900 is rank 1 and Ace's 500 is rank 2.
        AmazonGameCircle.postLeaderboardScore("lb_time", 500);
        AmazonGameCircle.postLeaderboardScore("lb_time", 400);
        idle();

        AmazonGameCircle.getPageInt("lb_time");
        // getPageInt only starts the load; the scores read as loaded once the looper delivers the
        // result.
        assertFalse(AmazonGameCircle.areScoresLoaded());
        idle();
        assertTrue(AmazonGameCircle.areScoresLoaded());
        assertEquals(2, AmazonGameCircle.getLoadedScoreCount());
        assertEquals(1, AmazonGameCircle.getLoadedScoreRank(0));
        assertEquals(900, AmazonGameCircle.getLoadedScoreData(0));
        assertEquals("Rival", AmazonGameCircle.getLoadedScorePlayerName(0));
        assertEquals(500, AmazonGameCircle.getLoadedScoreData(1));
        assertEquals("Ace", AmazonGameCircle.getLoadedScorePlayerName(1));
        // Index 2 is past the two loaded rows, so the accessors fall back to 0, 0 and UNKNOWN.
        assertEquals(0, AmazonGameCircle.getLoadedScoreRank(2));
        assertEquals(0, AmazonGameCircle.getLoadedScoreData(2));
        assertEquals("UNKNOWN", AmazonGameCircle.getLoadedScorePlayerName(2));
        assertEquals(2, AmazonGameCircle.getPlayerRank());
        // lb_laps has no scores, yet its load still completes as loaded and sets the player's rank
        // to 0.
        AmazonGameCircle.getPageInt("lb_laps");
        idle();
        assertTrue(AmazonGameCircle.areScoresLoaded());
        assertEquals(0, AmazonGameCircle.getPlayerRank());

        AmazonGameCircle.showLeaderboard("lb_time");
        assertEquals("leaderboard", shown());
        PlayerClient.setSignedIn(false);
        idle();
        AmazonGameCircle.showLeaderboard("lb_time");
        assertEquals("gamecircle", shown());
    }
}
