/*
 * Checks drNetworkParse against the Parse SDK and its Twitter and Facebook helpers, with
 * MainWindow as the running activity and TwitterApi started to record requests. setUp opens the
 * object and logs out, so every test starts signed out. Names from unique() keep users, object
 * types and files apart between runs. Calls return at once: most results are read after idle()
 * drains the main Looper, while tweets and picture uploads are awaited with waitForAction.
 * Outcomes come from wasActionSuccessfull and getActionErrorString, and objects are addressed by
 * int handles from makeObject or getQueryResultId.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.caldalix.wrc2014.MainWindow;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.TwitterApi;

@RunWith(RobolectricTestRunner.class)
public class drNetworkParseTest
{
    private MainWindow m_activity;
    private drNetworkParse m_parse;

    @Before
    public void setUp() throws Exception
    {
        // TwitterApi.posted(path) later returns, as a map, the fields of the request sent to that
        // path.
        TwitterApi.start();
        // The Facebook flows start their login screen from this activity, and finishFacebookLogin
        // inspects it there.
        m_activity = Robolectric.buildActivity(MainWindow.class).setup().get();
        m_parse = new drNetworkParse();
        m_parse.open();
        m_parse.logout();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 200 rounds of 20 ms, about 4 seconds, then idles once so anything queued to
     * the main thread on completion runs.
     */
    private void waitForAction() throws InterruptedException
    {
        for (int i = 0; i < 200 && m_parse.isActionInProgress(); i++)
            Thread.sleep(20);
        idle();
    }

    private static String unique()
    {
        // The value differs between calls, so names left by earlier runs are not reused.
        return "n" + System.nanoTime();
    }

    /**
     * Signs up with password "pw". The tests rely on the new user being logged in afterwards,
     * since link calls succeed right after it.
     */
    private String signup()
    {
        String name = unique();
        m_parse.signup(name, "pw", name + "@example.com");
        idle();
        return name;
    }

    private static File external(String name, byte[] data) throws Exception
    {
        // Files.write replaces an existing file, which cloudFiles uses to change the data behind
        // one name. The calls under test take the bare name, relative to external storage.
        return Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), data).toFile();
    }

    @Test
    public void accounts()
    {
        assertEquals("", m_parse.getLoggedInUserID());
        String a = signup();
        assertTrue(m_parse.wasActionSuccessfull());
        m_parse.signup(a, "other", "x@example.com");
        idle();
        assertFalse(m_parse.wasActionSuccessfull());
        // Reusing a username fails with a message containing "taken".
        assertTrue(m_parse.getActionErrorString().contains("taken"));
        String b = signup();
        m_parse.login(a, "wrong");
        idle();
        assertFalse(m_parse.wasActionSuccessfull());
        assertEquals("Invalid username or password", m_parse.getActionErrorString());
        m_parse.login(b, "pw");
        idle();
        String idB = m_parse.getLoggedInUserID();
        m_parse.login(a, "pw");
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        String idA = m_parse.getLoggedInUserID();
        assertNotEquals(idB, idA);
        // After switching from b to a, the installation's channels hold only "ch_" plus a's id;
        // b's channel is gone.
        assertEquals(Collections.singletonList("ch_" + idA), ParseInstallation.getCurrentInstallation().getList("channels"));
        assertFalse(m_parse.getLoggedInDeviceID().isEmpty());
        // A new instance reports the same device ID, so the ID is not tied to one drNetworkParse.
        assertEquals(m_parse.getLoggedInDeviceID(), new drNetworkParse().getLoggedInDeviceID());
        m_parse.logout();
        assertEquals("", m_parse.getLoggedInUserID());
    }

    @Test
    public void objectsAreCommittedReadAndErased()
    {
        String type = unique();
        // The handle exists before any save, and getObjectId stays null until the commit result is
        // delivered.
        int h = m_parse.makeObject(type);
        m_parse.updateObject(h, "i", 7);
        m_parse.updateObject(h, "f", 1.5f);
        m_parse.updateObject(h, "b", true);
        m_parse.updateObject(h, "s", "red");
        m_parse.commitObject(h);
        // commitObject only queues the save; pending stays true until idle() delivers the result.
        assertTrue(m_parse.areCommitsPending());
        assertNull(m_parse.getObjectId(h));
        idle();
        assertFalse(m_parse.areCommitsPending());
        assertTrue(m_parse.wasActionSuccessfull());
        m_parse.findAllObjectsType(type);
        idle();
        int q = m_parse.getQueryResultId(0);
        // Query results get handles of their own, even for an object that already has one.
        assertNotEquals(h, q);
        assertEquals(7, m_parse.refreshObjectFromInt(q, "i"));
        assertEquals(1.5f, m_parse.refreshObjectFromFloat(q, "f"), 0);
        assertTrue(m_parse.refreshObjectFromBool(q, "b"));
        assertEquals("red", m_parse.refreshObjectFromString(q, "s"));
        // The "ObjectId" key reads the stored object's id, which is the same id getObjectId gives
        // for the committed handle.
        assertEquals(m_parse.getObjectId(h), m_parse.refreshObjectFromString(q, "ObjectId"));
        // An unknown handle such as 9999 yields 0, 0.0f, false and "" instead of failing.
        assertEquals(0, m_parse.refreshObjectFromInt(9999, "i"));
        assertEquals(0.0f, m_parse.refreshObjectFromFloat(9999, "f"), 0);
        assertFalse(m_parse.refreshObjectFromBool(9999, "b"));
        assertEquals("", m_parse.refreshObjectFromString(9999, "s"));
        m_parse.eraseObject(h);
        idle();
        assertFalse(m_parse.areCommitsPending());
        m_parse.findAllObjectsType(type);
        idle();
        assertEquals(0, m_parse.getLastQueryCount());
    }

    @Test
    public void queries()
    {
        String type = unique();
        // Three rows: team a with n 1 and n 2, and team b with n 1. n is stored as a string.
        String[][] rows = { { "a", "1" }, { "a", "2" }, { "b", "1" } };
        for (String[] row : rows)
        {
            int h = m_parse.makeObject(type);
            m_parse.updateObject(h, "team", row[0]);
            m_parse.updateObject(h, "n", row[1]);
            m_parse.commitObject(h);
        }
        idle();
        m_parse.findAllObjectsType(type);
        // A null second key and value leave only the team condition.
        m_parse.findAllObjectsTypeWhereOr(type, "team", "b", null, null);
        idle();
        // Both queries were issued before a single idle. The count is 3, the unfiltered result,
        // not the single team b row.
        assertEquals(3, m_parse.getLastQueryCount());
        m_parse.findAllObjectsTypeWhereOr(type, "team", "a", null, null);
        idle();
        assertEquals(2, m_parse.getLastQueryCount());
        m_parse.findAllObjectsTypeWhereOr(type, "team", "a", "n", "2");
        idle();
        // Adding n = 2 cuts the team a count from 2 to 1, so a row must match both pairs.
        assertEquals(1, m_parse.getLastQueryCount());
        assertEquals("2", m_parse.refreshObjectFromString(m_parse.getQueryResultId(0), "n"));
        String name = signup();
        // The "user" type lists accounts, whose "username" field holds the signup name. Users from
        // other runs are there too, so the loop scans every result.
        m_parse.findAllObjectsType("user");
        idle();
        boolean found = false;
        for (int i = 0; i < m_parse.getLastQueryCount(); i++)
            found |= name.equals(m_parse.refreshObjectFromString(m_parse.getQueryResultId(i), "username"));
        assertTrue(found);
    }

    @Test
    public void pushReachesTheUsersChannelOldestFirst()
    {
        String name = signup();
        m_parse.login(name, "pw");
        idle();
        String channel = "ch_" + m_parse.getLoggedInUserID();
        m_parse.sendPush(channel, "first", "p1");
        m_parse.sendPush("ch_nobody", "lost", "p0");
        // The push to ch_nobody does not reach this user, and the two pushes that do arrive come
        // out oldest first.
        m_parse.sendPush(channel, "second", "p2");
        idle();
        assertTrue(m_parse.hasNotifications());
        // getNotificationData gives the second sendPush argument and getNotificationPayload the
        // third; removeNotification drops the head of the list.
        assertEquals("first", m_parse.getNotificationData());
        assertEquals("p1", m_parse.getNotificationPayload());
        m_parse.removeNotification();
        assertEquals("second", m_parse.getNotificationData());
        assertEquals("p2", m_parse.getNotificationPayload());
        m_parse.removeNotification();
        assertFalse(m_parse.hasNotifications());
    }

    @Test
    public void cloudFiles() throws Exception
    {
        String name = unique();
        signup();
        // A missing local file fails at once, with no idle, and sets "Invalid file".
        m_parse.uploadFile("missing.dat", name);
        assertFalse(m_parse.wasActionSuccessfull());
        assertEquals("Invalid file", m_parse.getActionErrorString());
        external(name, new byte[] { 1, 2, 3 });
        m_parse.uploadFile(name, name + ".dat");
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        external(name, new byte[] { 4, 5 });
        // Uploading again under the same cloud name replaces the data, so the download gives the 2
        // bytes 4, 5 rather than the first 3.
        m_parse.uploadFile(name, name + ".dat");
        idle();
        m_parse.downloadFile(name + ".dat");
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        assertEquals(2, m_parse.getFileDataSize());
        assertArrayEquals(new byte[] { 4, 5 }, m_parse.getFileData());
        // Uploads are stored as FileData rows whose name has '_' in place of '.', so n123.dat
        // becomes n123_dat. One row after two uploads means the second upload reused the first
        // row.
        m_parse.findAllObjectsTypeWhereOr("FileData", "name", name + "_dat", null, null);
        idle();
        assertEquals(1, m_parse.getLastQueryCount());
        m_parse.downloadFile("unknown.dat");
        idle();
        assertFalse(m_parse.wasActionSuccessfull());
    }

    @Test
    public void signupViaTwitter()
    {
        // setLocalAccount picks the account the next Twitter login uses. The first signup creates
        // a user and calls verify_credentials.
        ParseTwitterUtils.setLocalAccount(unique());
        m_parse.signupViaTwitter();
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        String id = m_parse.getLoggedInUserID();
        assertNotNull(TwitterApi.posted("/1.1/account/verify_credentials.json"));
        m_parse.logout();
        m_parse.signupViaTwitter();
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        // Logging in again with the same account returns the same user rather than creating a new
        // one.
        assertEquals(id, m_parse.getLoggedInUserID());
        // cancelNextLogIn makes the following attempt fail.
        ParseTwitterUtils.cancelNextLogIn();
        m_parse.signupViaTwitter();
        idle();
        assertFalse(m_parse.wasActionSuccessfull());
    }

    @Test
    public void linkAndUnlinkTwitter()
    {
        signup();
        assertFalse(m_parse.isTwitterLinked());
        m_parse.linkTwitter();
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        assertTrue(m_parse.isTwitterLinked());
        m_parse.unlinkTwitter();
        idle();
        assertTrue(m_parse.wasActionSuccessfull());
        assertFalse(m_parse.isTwitterLinked());
        m_parse.logout();
        assertFalse(m_parse.isTwitterLinked());
        // Once logged out, link and unlink fail at once and start no action.
        m_parse.linkTwitter();
        assertFalse(m_parse.wasActionSuccessfull());
        m_parse.unlinkTwitter();
        assertFalse(m_parse.wasActionSuccessfull());
        assertFalse(m_parse.isActionInProgress());
    }

    @Test
    public void tweetsAndProfilePictures() throws Exception
    {
        ParseTwitterUtils.setLocalAccount(unique());
        m_parse.signupViaTwitter();
        idle();
        String status = unique();
        m_parse.tweet(status);
        // Tweet calls are awaited through isActionInProgress, which waitForAction polls before
        // idling.
        waitForAction();
        assertTrue(m_parse.wasActionSuccessfull());
        assertEquals(status, TwitterApi.posted("/1.1/statuses/update.json").get("status"));
        byte[] image = { 9, 8, 7, -1 };
        m_parse.tweetWithRawImage(status, image, 2, 2);
        waitForAction();
        Map<String, String> posted = TwitterApi.posted("/1.1/statuses/update_with_media.json");
        assertEquals(status, posted.get("status"));
        // media[] carries the raw bytes as URL-safe Base64, with the -1 byte included.
        assertArrayEquals(image, Base64.decode(posted.get("media[]"), Base64.URL_SAFE));
        byte[] file = Files.readAllBytes(external("pic.png", new byte[] { 1, -2, 3 }).toPath());
        m_parse.changeTwitterProfilePic("pic.png");
        waitForAction();
        assertTrue(m_parse.wasActionSuccessfull());
        assertArrayEquals(file, Base64.decode(TwitterApi.posted("/1.1/account/update_profile_image.json").get("image"), Base64.URL_SAFE));
        m_parse.changeTwitterBackgroundPic("pic.png");
        waitForAction();
        assertTrue(m_parse.wasActionSuccessfull());
        assertArrayEquals(file, Base64.decode(TwitterApi.posted("/1.1/account/update_profile_background_image.json").get("image"), Base64.URL_SAFE));
        // A missing picture fails at once with "Invalid file", just as uploadFile does.
        m_parse.changeTwitterBackgroundPic("missing.png");
        assertFalse(m_parse.wasActionSuccessfull());
        assertEquals("Invalid file", m_parse.getActionErrorString());
        m_parse.unlinkTwitter();
        idle();
        m_parse.tweet(status);
        waitForAction();
        assertFalse(m_parse.wasActionSuccessfull());
        // After unlinking, the tweet still runs as an action but ends with "Unauthorized".
        assertEquals("Unauthorized", m_parse.getActionErrorString());
    }

    /**
     * Every Facebook flow starts a screen for result with request code 0xFF00FF. This helper
     * answers it with resultCode and idles so the outcome is delivered.
     */
    private void finishFacebookLogin(int resultCode)
    {
        ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(0xFF00FF, started.requestCode);
        shadowOf(m_activity).receiveResult(started.intent, resultCode, new Intent());
        idle();
    }

    @Test
    public void signupViaFacebook()
    {
        ParseFacebookUtils.setLocalAccount(unique());
        m_parse.signupViaFacebook();
        finishFacebookLogin(Activity.RESULT_OK);
        assertTrue(m_parse.wasActionSuccessfull());
        String id = m_parse.getLoggedInUserID();
        m_parse.logout();
        m_parse.signupViaFacebook();
        finishFacebookLogin(Activity.RESULT_OK);
        assertEquals(id, m_parse.getLoggedInUserID());
        // The user is still logged in from the previous step, and a cancelled screen makes this
        // attempt fail.
        m_parse.signupViaFacebook();
        finishFacebookLogin(Activity.RESULT_CANCELED);
        assertFalse(m_parse.wasActionSuccessfull());
    }

    @Test
    public void linkAndUnlinkFacebook()
    {
        signup();
        assertFalse(m_parse.isFacebookLinked());
        m_parse.linkFacebook();
        finishFacebookLogin(Activity.RESULT_OK);
        assertTrue(m_parse.wasActionSuccessfull());
        assertTrue(m_parse.isFacebookLinked());
        // Unlinking needs no screen, only an idle.
        m_parse.unlinkFacebook();
        idle();
        assertFalse(m_parse.isFacebookLinked());
    }
}
