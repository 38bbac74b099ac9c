/*
 * Tests drNetworkFacebook as the engine drives it, with MainWindow as the host activity and
 * StandinGraph holding the user, friends, requests, scores and feed. The login and permission
 * screens the SDK starts are answered by passing a result code back through MainWindow.
 * Asynchronous calls are awaited by polling isBusy or isLoginComplete while idling the main
 * looper. Each test begins with a reset graph and a new window, where open() returns false because
 * there is no cached token.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.caldalix.wrc2014.MainWindow;
import com.facebook.StandinGraph;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.FacebookPictureHost;
import standin.LoopbackHttp;

@RunWith(RobolectricTestRunner.class)
public class drNetworkFacebookTest
{
    private ActivityController<MainWindow> m_controller;
    private drNetworkFacebook m_fb;

    @Before
    public void setUp()
    {
        // Reset clears the active session and the in-memory token cache, so no login leaks in from
        // an earlier test.
        StandinGraph.reset();
        StandinGraph.setLocalUser("42", "Ann Lee", "Ann", "Lee", "female");
        // Friend 7 has the app and friend 8 does not, which the filter tests rely on.
        StandinGraph.addFriend("7", "Bo", true);
        StandinGraph.addFriend("8", "Cy", false);
        start(null);
    }

    @After
    public void tearDown()
    {
        m_controller.pause().stop().destroy();
        StandinGraph.reset();
    }

    /** MainWindow started as Android starts it, then the engine's first call. */
    private void start(Bundle _state)
    {
        m_controller = Robolectric.buildActivity(MainWindow.class);
        if (_state == null)
            m_controller.setup();
        else
            m_controller.setup(_state);
        m_fb = new drNetworkFacebook();
        assertFalse(m_fb.open());
    }

    /** Answers the login or permission screen that the SDK started, through MainWindow.onActivityResult. */
    private void answerScreen(int _resultCode)
    {
        ShadowActivity activity = shadowOf(m_controller.get());
        // Takes the screen most recently started for a result and answers it with the given code.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, _resultCode, null);
    }

    private static void await(BooleanSupplier _done) throws InterruptedException
    {
        // Up to 200 rounds of 20 ms, idling the main looper each time so that posted callbacks
        // run; it fails if the condition never holds.
        for (int i = 0; i < 200 && !_done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(_done.getAsBoolean());
    }

    private void login() throws InterruptedException
    {
        m_fb.login();
        answerScreen(Activity.RESULT_OK);
        await(m_fb::isLoginComplete);
    }

    private void awaitIdle() throws InterruptedException
    {
        await(() -> !m_fb.isBusy());
    }

    @Test
    public void loginReadsTheUserAndACancelledLoginGivesCancelled() throws Exception
    {
        login();
        assertFalse(m_fb.isBusy());
        assertTrue(m_fb.isLoggedIn());
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        assertEquals(Arrays.asList("42", "Ann Lee", "Ann", "Lee", "female"), Arrays.asList(m_fb.getUserId(),
                m_fb.getFullName(), m_fb.getFirstName(), m_fb.getLastName(), m_fb.getGender()));

        // After logout, a cancelled login ends with RESULT_Cancelled and the user stays logged
        // out.
        m_fb.logout();
        m_fb.login();
        answerScreen(Activity.RESULT_CANCELED);
        await(m_fb::isLoginComplete);
        assertEquals(drNetworkFacebook.RESULT_Cancelled, m_fb.getResult());
        assertFalse(m_fb.isLoggedIn());
    }

    @Test
    public void openFromTheCachedTokenThenLogoutAndClose() throws Exception
    {
        login();
        m_fb.close();
        m_fb = new drNetworkFacebook();
        // A new instance finds the token cached by the earlier login, returns true and stays busy
        // until the user is read.
        assertTrue(m_fb.open());
        assertTrue(m_fb.isBusy());
        awaitIdle();
        assertTrue(m_fb.isLoggedIn());
        assertEquals("42", m_fb.getUserId());

        m_fb.logout();
        assertFalse(m_fb.isLoggedIn());
        m_fb.close();
        // Logout removed the cached token, so another new instance cannot open.
        assertFalse(new drNetworkFacebook().open());
    }

    @Test
    public void isAppInstalledOnceTheFacebookAppIs()
    {
        // The app counts as installed only once the package com.facebook.katana is known to the
        // package manager.
        assertFalse(m_fb.isAppInstalled());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(m_controller.get().getPackageManager()).installPackage(app);
        assertTrue(m_fb.isAppInstalled());
    }

    @Test
    public void postToFeedNeedsThePublishPermission() throws Exception
    {
        login();
        // Without the publish permission, the post ends with RESULT_NoPublishPermission.
        m_fb.postToFeed("Won", "http://game.example/");
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_NoPublishPermission, m_fb.getResult());

        // A cancelled permission screen grants nothing.
        m_fb.requestPublishPermissions();
        answerScreen(Activity.RESULT_CANCELED);
        // A plain idle is enough here, since a cancelled screen leaves nothing to wait for.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m_fb.hasPublishPermission());

        m_fb.requestPublishPermissions();
        answerScreen(Activity.RESULT_OK);
        await(m_fb::hasPublishPermission);
        m_fb.postToFeed("Won", "http://game.example/");
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        assertEquals("http://game.example/", StandinGraph.feed().get(0).getString("link"));
    }

    /** Sends through the apprequests dialog; returns the message it showed. */
    private String sendRequest(String[] _ids, int _filter, int _button) throws InterruptedException
    {
        // Message "Race me" with data "lap=3"; button1 accepts the dialog and button2 cancels it.
        m_fb.sendRequest("Race me", "lap=3", _ids, _filter, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.findViewById(_button).performClick();
        awaitIdle();
        return message;
    }

    @Test
    public void sendRequestToIdsAndByFilterAndCancelled() throws Exception
    {
        login();
        assertEquals("Race me", sendRequest(new String[] { "8" }, drNetworkFacebook.FILTER_All, android.R.id.button1));
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        sendRequest(null, drNetworkFacebook.FILTER_HasApp, android.R.id.button1);
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        // Recipients accumulate across requests: 8 from the explicit id, then 7 from the has-app
        // filter.
        assertEquals(Arrays.asList("8", "7"), StandinGraph.sentRequestRecipients());

        sendRequest(null, drNetworkFacebook.FILTER_All, android.R.id.button2);
        assertEquals(drNetworkFacebook.RESULT_Cancelled, m_fb.getResult());
        // The cancelled dialog sent nothing, so the count stays at 2.
        assertEquals(2, StandinGraph.sentRequestRecipients().size());
    }

    @Test
    public void readAppRequestsThenDeleteOne() throws Exception
    {
        String first = StandinGraph.addAppRequest("7", "Bo", "Beat my time", "track=2");
        String second = StandinGraph.addAppRequest("8", "Cy", "Help me", null);
        login();
        m_fb.readAppRequests();
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        assertArrayEquals(new String[] { first, second }, m_fb.getAppRequestsIds());
        // A request created with null data reads back as an empty string.
        assertArrayEquals(new String[] { "track=2", "" }, m_fb.getAppRequestsParams());
        assertArrayEquals(new String[] { "Bo", "Cy" }, m_fb.getAppRequestsFromNames());
        assertArrayEquals(new String[] { "7", "8" }, m_fb.getAppRequestsFromIds());
        assertArrayEquals(new String[] { "Beat my time", "Help me" }, m_fb.getAppRequestsMessages());

        m_fb.deleteAppRequest(first);
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        m_fb.readAppRequests();
        awaitIdle();
        assertArrayEquals(new String[] { second }, m_fb.getAppRequestsIds());
    }

    @Test
    public void readFriendsByFilter() throws Exception
    {
        login();
        // Per filter: all friends gives 7 and 8, has-app gives 7, and not-has-app gives 8.
        String[][] expected = { { "7", "8" }, { "7" }, { "8" } };
        String[][] names = { { "Bo", "Cy" }, { "Bo" }, { "Cy" } };
        int[] filters = { drNetworkFacebook.FILTER_All, drNetworkFacebook.FILTER_HasApp, drNetworkFacebook.FILTER_NotHasApp };
        for (int i = 0; i < filters.length; i++)
        {
            m_fb.readFriends(filters[i]);
            awaitIdle();
            assertArrayEquals(expected[i], m_fb.getUserIds());
            assertArrayEquals(names[i], m_fb.getUserNames());
        }
    }

    @Test
    public void downloadProfileImageOfAKnownAndAnUnknownUser() throws Exception
    {
        FacebookPictureHost.start();
        try
        {
            m_fb.downloadProfileImage("7", 64, 48);
            awaitIdle();
            // A known user's image arrives as width times height bytes, 64 × 48 = 3072, and an
            // unknown user gives null.
            assertEquals(64 * 48, m_fb.getDownloadedImage().length);

            m_fb.downloadProfileImage("99", 64, 48);
            awaitIdle();
            assertNull(m_fb.getDownloadedImage());
        }
        finally
        {
            // The picture host started above is stopped in finally, so the loopback server never
            // outlives the test.
            LoopbackHttp.stop();
        }
    }

    @Test
    public void postScoreThenReadScores() throws Exception
    {
        StandinGraph.setScore("7", 300);
        login();
        m_fb.postScore(120);
        awaitIdle();
        // The later score replaces the earlier one: the user reads back 250, not 120, and scores
        // are listed highest first, 300 and then 250.
        m_fb.postScore(250);
        awaitIdle();
        m_fb.readScores();
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        assertArrayEquals(new String[] { "7", "42" }, m_fb.getScoresIds());
        assertArrayEquals(new String[] { "Bo", "Ann Lee" }, m_fb.getScoresNames());
        assertArrayEquals(new int[] { 300, 250 }, m_fb.getScoresScores());
    }

    @Test
    public void theSavedSessionComesBackWhenMainWindowIsRecreated() throws Exception
    {
        login();
        // State is saved, the window is destroyed and the graph is reset as if the process ended;
        // only friend 7 is added back.
        Bundle state = new Bundle();
        m_controller.saveInstanceState(state);
        m_controller.pause().stop().destroy();
        // The process ends: the active session and the token cache in memory go with it.
        StandinGraph.reset();
        StandinGraph.addFriend("7", "Bo", true);

        // The recreated window restores the session from the saved state, so readFriends succeeds
        // without a new login.
        start(state);
        m_fb.readFriends(drNetworkFacebook.FILTER_All);
        awaitIdle();
        assertEquals(drNetworkFacebook.RESULT_Ok, m_fb.getResult());
        assertArrayEquals(new String[] { "7" }, m_fb.getUserIds());
    }
}
