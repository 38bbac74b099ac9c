/*
 * Exercises tracking delivery end to end against a local Tracker that records each received POST
 * body as a map of form fields. Keys such as "Events[0][Type]" index events in the order they were
 * queued, and "Config[...]" keys carry the tracking config. Before each test the Tracker is
 * started and its record cleared, and awaitBody polls that record because commits arrive
 * asynchronously. Tests either go through MainWindow, whose static tracker is read by reflection,
 * or build a tracker with TrackingFactory and commit it through TrackingTransport. Each checks
 * that the queue is emptied on success and kept on failure.
 */
package com.honeytracks.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caldalix.wrc2014.MainWindow;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Tracker;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
    @Before
    public void startTracker() throws Exception
    {
        Tracker.start();
        Tracker.received().clear();
    }

    private static Map<String, String> awaitBody(Predicate<Map<String, String>> match) throws InterruptedException
    {
        // Up to 200 rounds of 50 ms, about ten seconds. The sleep sits in the loop update, so the
        // first check runs at once. The first matching body wins, and the error lists everything
        // received.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Map<String, String> body : Tracker.received())
                if (match.test(body))
                    return body;
        throw new AssertionError("tracker received no such body: " + Tracker.received());
    }

    private static HoneyTracks mainWindowTracker() throws Exception
    {
        // Reads MainWindow's private static tracker, so a test can see which instance the newest
        // window installed.
        Field f = MainWindow.class.getDeclaredField("s_ht");
        f.setAccessible(true);
        return (HoneyTracks) f.get(null);
    }

    private static TrackingConfig config(boolean enabled) throws ConfigException
    {
        TrackingConfig config = new TrackingConfig();
        // Fixed key and the space "Test", so bodies sent through this config can be told from
        // MainWindow's own, whose space is "Default".
        config.setApiKey("KEY");
        config.setSpace("Test");
        config.setEnabled(enabled);
        return config;
    }

    @Test
    public void startSendsTheLogin() throws Exception
    {
        Robolectric.buildActivity(MainWindow.class).setup();
        // The login carries the client IP with its last part replaced by "xxx", and the Config
        // fields come from MainWindow's own configuration rather than from config().
        Map<String, String> body = awaitBody(b -> "User::Login".equals(b.get("Events[0][Type]"))
                && "127.0.0.xxx".equals(b.get("Events[0][ClientIP]"))
                && "305419896".equals(b.get("Events[0][UniqueCustomerIdentifier]")));
        assertEquals("YOUR_HONEYTRACKS_SECRET_KEY", body.get("Config[SecretKey]"));
        assertEquals("Default", body.get("Config[Space]"));
        assertEquals("1.0", body.get("Config[Version]"));
    }

    @Test
    public void customEventIsCommitted() throws Exception
    {
        TrackingConfig on = config(true);
        // The tracker left by earlier tests is kept so the loop below can tell when the new window
        // has replaced it.
        HoneyTracks before = mainWindowTracker(), ht = null;
        Robolectric.buildActivity(MainWindow.class).setup();
        // Waits for this window's tracker, its login delivered and cleaned up.
        for (int i = 0; i < 200 && ((ht = mainWindowTracker()) == before || ht.getEvents().getEventQueuePostData(on) != null); i++)
            Thread.sleep(50);
        TrackingEvents events = ht.getEvents();

        MainWindow.logCustomHT("Race", "Stage", "Wales", 3);
        // Waits until the custom event is actually queued; committing before that would find an
        // empty queue and send nothing.
        for (int i = 0; i < 100 && events.getEventQueuePostData(on) == null; i++)
            Thread.sleep(50);
        MainWindow.commitHT();
        Map<String, String> body = awaitBody(b -> "Feature::Usage".equals(b.get("Events[0][Type]")));
        assertEquals("Race", body.get("Events[0][Params][FeatureType]"));
        assertEquals("Stage", body.get("Events[0][Params][FeatureSubType]"));
        assertEquals("Wales", body.get("Events[0][Params][FeatureSubSubType]"));
        assertEquals("3", body.get("Events[0][Params][Quantity]"));
        // Besides the four arguments, the event carries the game currency as a JSON object and the
        // window's customer id.
        assertEquals("{\"G\":\"1000\"}", body.get("Events[0][Params][GameCurrency]"));
        assertEquals("305419896", body.get("Events[0][UniqueCustomerIdentifier]"));
        // The queue drains only after the Tracker has answered, so this waits before asserting it
        // is empty.
        for (int i = 0; i < 100 && events.getEventQueuePostData(on) != null; i++)
            Thread.sleep(50);
        assertNull(events.getEventQueuePostData(on));
    }

    @Test
    public void trackCallsQueueEventsThatCommitDelivers() throws Exception
    {
        TrackingConfig config = config(true);
        HoneyTracks ht = TrackingFactory.createFor(7, "10.1.2.3", config);
        // A fixed timestamp makes Events[6][Timestamp] predictable as "1234".
        ht.setTimestamp(1234);
        ht.trackSignup("ad");
        ht.trackClick("token", "ad", "page");
        ht.trackViralityInvitation("mail", "msg", 2);
        ht.trackVirtualCurrencyPurchase("Gold", 100, "card", 0.99, "EUR", 0.7, "EUR");
        ht.trackVirtualCurrencyChargeback(-100, "card", -0.99, "EUR", -0.7, "EUR");
        ht.trackVirtualGoodsFeaturePurchase("Booster", "Speed", 50, 1, false);
        ht.trackVirtualGoodsItemPurchase("Car", new TrackingItem("7", "a.png", "Rally"), 20, 1, true);
        ht.trackUserGender("MALE");
        try
        {
            // An unknown gender throws with the value in its message and queues nothing: the eight
            // accepted calls fill Events[0] to [7] and slot 8 stays null.
            ht.trackUserGender("robot");
            fail("gender accepted");
        }
        catch (TrackingException e)
        {
            assertTrue(e.getMessage().contains("robot"));
        }

        // A commit with queued events on an enabled config sends them, returns true and leaves the
        // queue empty.
        assertTrue(TrackingTransport.of(config).commit(ht.getEvents()));
        assertNull(ht.getEvents().getEventQueuePostData(config));
        Map<String, String> body = awaitBody(b -> "7".equals(b.get("Events[0][UniqueCustomerIdentifier]")));
        String[] types = new String[9];
        for (int i = 0; i < types.length; i++)
            types[i] = body.get("Events[" + i + "][Type]");
        assertEquals(Arrays.asList("User::Signup", "User::Click", "Virality::Invitation", "VirtualCurrencies::Buy",
                "VirtualCurrencies::Chargeback", "VirtualGoods::Booster::Speed", "VirtualGoods::Item::Buy::Car",
                "User::Profile", null), Arrays.asList(types));
        assertEquals("Test", body.get("Config[Space]"));
        assertEquals("10.1.2.xxx", body.get("Events[6][ClientIP]"));
        assertEquals("1234", body.get("Events[6][Timestamp]"));
        assertEquals("{\"UniqueId\":\"7\",\"ImageUrl\":\"a.png\",\"Name\":\"Rally\"}", body.get("Events[6][Params][Item]"));
        // Events[4] is the chargeback: it was passed -100 and the body carries "100.0".
        assertEquals("100.0", body.get("Events[4][Params][VirtualCurrencyAmount]"));
        assertEquals("MALE", body.get("Events[7][Params][Value]"));
    }

    @Test
    public void commitSendsNothingWhenEmptyOrDisabledAndKeepsTheQueueWhenTheTrackerIsDown() throws Exception
    {
        TrackingConfig config = config(true);
        TrackingEvents events = TrackingFactory.createFor(99, "10.0.0.1", config).getEvents();
        // An empty queue returns false, and so does a disabled config with an event queued.
        assertFalse(TrackingTransport.of(config).commit(events));
        events.addEvent("User::Login", 0);
        assertFalse(TrackingTransport.of(config(false)).commit(events));

        // With the Tracker down the commit throws only after its last retry, and the cause is the
        // ConnectException.
        Tracker.stop();
        try
        {
            TrackingTransport.of(config).commit(events);
            fail("commit succeeded with the tracker down");
        }
        catch (TrackingException e)
        {
            // This message comes only after the last retry.
            assertTrue(e.getMessage().startsWith("tracking data transport failed for "));
            assertTrue(e.getCause() instanceof ConnectException);
        }
        finally
        {
            // Restarted in finally so the rest of this test and later tests have a receiver.
            Tracker.start();
        }
        // The failed commit delivered nothing for customer 99 and kept its queue, so the next
        // commit sends it.
        assertFalse(Tracker.received().stream().anyMatch(b -> "99".equals(b.get("Events[0][UniqueCustomerIdentifier]"))));
        assertNotNull(events.getEventQueuePostData(config));
        assertTrue(TrackingTransport.of(config).commit(events));
        awaitBody(b -> "99".equals(b.get("Events[0][UniqueCustomerIdentifier]")));

        // An event queued while a commit is on its way stays for the next commit.
        events.addEvent("User::Login", 0);
        // Taking the post data marks the Login as on its way; the Logout queued after it survives
        // cleanup(), so the next commit sends the Logout alone and Events[1] is absent.
        events.getEventQueuePostData(config);
        events.addEvent("User::Logout", 0);
        events.cleanup();
        assertTrue(TrackingTransport.of(config).commit(events));
        awaitBody(b -> "99".equals(b.get("Events[0][UniqueCustomerIdentifier]"))
                && "User::Logout".equals(b.get("Events[0][Type]")) && b.get("Events[1][Type]") == null);
    }
}
