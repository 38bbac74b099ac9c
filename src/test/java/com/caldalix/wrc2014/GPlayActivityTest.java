/*
 * Robolectric tests for GPlayActivity's static sign-in, achievement and leaderboard API, started
 * through MainWindow.doOverlay. setUp defines the player Ann and the leaderboard lb in the static
 * Games state, then builds MainWindow. Results arrive on the main looper, so idle() comes before
 * the checks, while the signed-in show calls start their screen from another thread, which
 * started() polls for. tearDown clears every static field the overlay sets, so each test begins
 * signed out.
 */
package com.caldalix.wrc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GPlayActivityTest
{
    private ActivityController<MainWindow> m_controller;
    private MainWindow m_window;

    @Before
    public void setUp()
    {
        // Games state is static: it is reset first, then given one local player and one
        // leaderboard that every test can use.
        Games.reset();
        Games.Players.setLocalPlayer("p1", "Ann");
        Games.Leaderboards.define("lb");
        // setup runs create through visible, and idle lets queued start-up work finish before each
        // test begins.
        m_controller = Robolectric.buildActivity(MainWindow.class).setup();
        m_window = m_controller.get();
        idle();
    }

    @After
    public void tearDown()
    {
        m_controller.pause().stop().destroy();
        // The overlay's state is static: leave none of it to the next test.
        ReflectionHelpers.setStaticField(MainWindow.class, "s_gplay", null);
        ReflectionHelpers.setStaticField(GPlayActivity.class, "s_gplayActivity", null);
        GPlayActivity.m_scores = null;
        GPlayActivity.m_playerRank = 0;
        GPlayActivity.s_achievementState = null;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // showAchievements and showLeaderboard start their screen from a thread of their own.
    private IntentForResult started() throws InterruptedException
    {
        // Polls for up to 5000 ms in 10 ms steps and returns null on timeout, which makes the
        // caller fail on screen.intent.
        long end = SystemClock.uptimeMillis() + 5000;
        IntentForResult next;
        while ((next = shadowOf(m_window).getNextStartedActivityForResult()) == null && SystemClock.uptimeMillis() < end)
            Thread.sleep(10);
        return next;
    }

    @Test
    public void signInStatesAndLifecycle()
    {
        assertEquals(0, GPlayActivity.getLoginState());
        MainWindow.doOverlay();
        // doOverlay moves the state from 0 to 2 at once; one main-looper task takes it to 4 with
        // Ann already signed in, and draining the looper settles it at 1, with lb loaded into
        // s_lbBuffer.
        assertEquals(2, GPlayActivity.getLoginState());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(4, GPlayActivity.getLoginState());
        assertTrue(GPlayActivity.isAuthorized());
        assertEquals("Ann", GPlayActivity.getPlayerName());
        idle();
        assertEquals(1, GPlayActivity.getLoginState());
        assertEquals("lb", GPlayActivity.s_lbBuffer.get(0).getLeaderboardId());

        // Stopped, the client is disconnected and a score is dropped; started again, the player
        // signs in silently once more.
        m_controller.pause().stop();
        GPlayActivity.postLeaderboardScore("lb", 50);
        // The new name must show after restart, which proves the player data is fetched again and
        // not cached.
        Games.Players.setLocalPlayer("p1", "Ann B");
        m_controller.restart().resume();
        idle();
        assertEquals("Ann B", GPlayActivity.getPlayerName());
        GPlayActivity.postLeaderboardScore("lb", 70);

        GPlayActivity.logout();
        // After logout the 90 is dropped as well, so the page holds one row, the 70; the 50 posted
        // while stopped is missing too.
        GPlayActivity.postLeaderboardScore("lb", 90);
        GPlayActivity.getPageInt("lb");
        idle();
        assertEquals(1, GPlayActivity.getLoadedScoreCount());
        assertEquals(70, GPlayActivity.getLoadedScoreData(0));
    }

    @Test
    public void failedSignInThenSignInScreen()
    {
        // Silent sign-in fails, so the state ends at 3 and MainWindow's m_backFromGPlay is set.
        Games.Players.setSilentSignInFails(true);
        MainWindow.doOverlay();
        idle();
        assertEquals(3, GPlayActivity.getLoginState());
        assertFalse(GPlayActivity.isAuthorized());
        assertTrue(m_window.m_backFromGPlay);

        // Not signed in, both show calls start the sign-in intent in place of their screen, and
        // they do it at once, without the wait started() is needed for.
        GPlayActivity.showLeaderboard("lb");
        assertEquals(GameHelper.ACTION_SIGN_IN, shadowOf(m_window).getNextStartedActivityForResult().intent.getAction());
        GPlayActivity.showAchievements();
        IntentForResult signIn = shadowOf(m_window).getNextStartedActivityForResult();
        assertEquals(GameHelper.ACTION_SIGN_IN, signIn.intent.getAction());

        // A cancelled sign-in leaves the state at 3; RESULT_OK for the same intent completes the
        // sign-in, with state 1 and Ann's name.
        shadowOf(m_window).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(3, GPlayActivity.getLoginState());
        shadowOf(m_window).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, GPlayActivity.getLoginState());
        assertEquals("Ann", GPlayActivity.getPlayerName());
    }

    @Test
    public void achievements() throws Exception
    {
        // a2 is hidden and never awarded here, so the count after awarding a1 and a3 is 2.
        Games.Achievements.define("a1", Achievement.STATE_REVEALED);
        Games.Achievements.define("a2", Achievement.STATE_HIDDEN);
        Games.Achievements.define("a3", Achievement.STATE_REVEALED);
        MainWindow.doOverlay();
        idle();
        assertEquals(0, GPlayActivity.getNumberOfAchievementsAwarded());

        GPlayActivity.addAchievement("a1");
        GPlayActivity.addAchievement("a3");
        // The count is read after an explicit reload.
        GPlayActivity.loadAchievements();
        idle();
        assertEquals(2, GPlayActivity.getNumberOfAchievementsAwarded());
        assertTrue(GPlayActivity.hasAchievement("a1"));
        assertFalse(GPlayActivity.hasAchievement("a2"));
        assertFalse(GPlayActivity.hasAchievement("unknown"));

        GPlayActivity.showAchievements();
        IntentForResult screen = started();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        // The achievements screen uses request code 9898; the leaderboard screen below uses 9899.
        assertEquals(9898, screen.requestCode);

        // A load that fails (signed out) leaves the achievements not available.
        GPlayActivity.logout();
        GPlayActivity.loadAchievements();
        idle();
        // In AS_failed, hasAchievement reads false even for a1, which was awarded.
        assertEquals(GPlayActivity.AchievementState.AS_failed, GPlayActivity.s_achievementState);
        assertFalse(GPlayActivity.hasAchievement("a1"));
    }

    @Test
    public void leaderboards() throws Exception
    {
        // Bob has 300 and Cy 100; Ann posts 200 then 150 and only her 200 appears, so the order is
        // Bob 300, Ann 200, Cy 100, with Ann at rank 2.
        Games.Leaderboards.seedScore("lb", "p2", "Bob", 300);
        Games.Leaderboards.seedScore("lb", "p3", "Cy", 100);
        MainWindow.doOverlay();
        idle();
        GPlayActivity.postLeaderboardScore("lb", 200);
        GPlayActivity.postLeaderboardScore("lb", 150);

        GPlayActivity.getPageInt("lb");
        assertFalse(GPlayActivity.areScoresLoaded());
        idle();
        assertTrue(GPlayActivity.areScoresLoaded());
        assertEquals(3, GPlayActivity.getLoadedScoreCount());
        assertEquals(1, GPlayActivity.getLoadedScoreRank(0));
        assertEquals("Bob", GPlayActivity.getLoadedScorePlayerName(0));
        assertEquals(2, GPlayActivity.getLoadedScoreRank(1));
        assertEquals(200, GPlayActivity.getLoadedScoreData(1));
        assertEquals("Ann", GPlayActivity.getLoadedScorePlayerName(1));
        assertEquals(2, GPlayActivity.getPlayerRank());
        // Index 3 is past the three rows, so the accessors give 0, 0 and UNKNOWN.
        assertEquals(0, GPlayActivity.getLoadedScoreRank(3));
        assertEquals(0, GPlayActivity.getLoadedScoreData(3));
        assertEquals("UNKNOWN", GPlayActivity.getLoadedScorePlayerName(3));

        // A leaderboard without the player ranks them 0.
        Games.Leaderboards.define("lb2");
        Games.Leaderboards.seedScore("lb2", "p2", "Bob", 300);
        // lb2 holds only Bob: one row, and a player rank of 0.
        GPlayActivity.getPageInt("lb2");
        idle();
        assertEquals(1, GPlayActivity.getLoadedScoreCount());
        assertEquals(0, GPlayActivity.getPlayerRank());

        GPlayActivity.showLeaderboard("lb");
        IntentForResult screen = started();
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, screen.intent.getAction());
        // The leaderboard id travels as an intent extra.
        assertEquals("lb", screen.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
        assertEquals(9899, screen.requestCode);
    }
}
