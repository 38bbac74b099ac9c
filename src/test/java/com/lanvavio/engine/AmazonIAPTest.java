/*
 * Tests AmazonIAP in a build with "fb.isGameCircle" set, using a PurchasingService catalogue that
 * the test fills and pays for. Setup starts MainWindow, reads the IAP object and its SKU order,
 * and adds every SKU as a consumable priced by its index before opening. Each request leaves the
 * object busy until the main looper is idled, which delivers the response. getError is then 0 on
 * success and 1 on failure, and tearDown clears the flag and the catalogue.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.caldalix.wrc2014.MainWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest
{
    private ActivityController<MainWindow> m_controller;
    private AmazonIAP m_iap;
    private String[] m_skus;

    private static Bundle metaData()
    {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.caldalix.wrc2014").applicationInfo.metaData;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store sells every SKU the game asks for, the i-th at (i+1).99 dollars; the game starts. */
    @Before
    public void gameCircleBuild()
    {
        // Set before setup, since the window reads the flag while it is created and only then
        // builds the Amazon IAP object.
        metaData().putBoolean("fb.isGameCircle", true);
        m_controller = Robolectric.buildActivity(MainWindow.class).setup();
        idle();
        m_iap = (AmazonIAP) m_controller.get().getAmazonIAPInstance();
        // The SKU order is read by reflection, so prices follow it: index 0 sells at "1.99" and is
        // shown as "$1.99".
        m_skus = ReflectionHelpers.getField(m_iap, "m_iapListOrder");
        for (int i = 0; i < m_skus.length; i++)
            PurchasingService.addProduct(m_skus[i], "Pack " + i, "CONSUMABLE", (i + 1) + ".99", "USD", "A pack");
        // Opened only after the products are registered.
        m_iap.open();
    }

    @After
    public void tearDown()
    {
        m_controller.pause().stop().destroy();
        metaData().putBoolean("fb.isGameCircle", false);
        // Clears products, payments and fulfilments so that nothing carries over into the next
        // test.
        PurchasingService.reset();
    }

    /**
     * Each purchase is busy right after the call, and one idle of the main looper delivers the
     * answer.
     */
    private void buy(String _sku)
    {
        m_iap.purchase(_sku);
        assertTrue(m_iap.isBusy());
        idle();
        assertFalse(m_iap.isBusy());
    }

    @Test
    public void getProducts()
    {
        // Asked with null; all registered SKUs come back as formatted prices in SKU order.
        m_iap.getProducts(null);
        assertTrue(m_iap.isBusy());
        idle();
        assertFalse(m_iap.isBusy());
        assertEquals(0, m_iap.getError());
        String[] prices = m_iap.getPriceList();
        assertEquals(m_skus.length, prices.length);
        for (int i = 0; i < prices.length; i++)
            assertEquals("$" + (i + 1) + ".99", prices[i]);

        // Once requests are made to fail, the same call ends with error 1.
        PurchasingService.failRequests(true);
        m_iap.getProducts(null);
        idle();
        assertEquals(1, m_iap.getError());
    }

    @Test
    public void purchase()
    {
        // An unpaid SKU fails with error 1; after markPaid the same purchase succeeds and is
        // fulfilled.
        buy("iap_coins_1_1");
        assertEquals(1, m_iap.getError());

        PurchasingService.markPaid("iap_coins_1_1");
        buy("iap_coins_1_1");
        assertEquals(0, m_iap.getError());
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("iap_coins_1_1"));
        // A fulfilled consumable is bought again, and paid again.
        buy("iap_coins_1_1");
        // Fulfilment used up the payment, so a third purchase fails until it is paid again.
        assertEquals(1, m_iap.getError());

        // An entitlement once bought is owned.
        PurchasingService.addProduct("iap_sp_1_1", "Pass", "ENTITLED", "4.99", "USD", "A pass");
        PurchasingService.markPaid("iap_sp_1_1");
        buy("iap_sp_1_1");
        ShadowLog.clear();
        // A second purchase of an owned entitlement still reports error 0 but logs
        // ALREADY_PURCHASED.
        buy("iap_sp_1_1");
        assertEquals(0, m_iap.getError());
        assertTrue(ShadowLog.getLogsForTag("elLog").stream().anyMatch(l -> l.msg.endsWith("ALREADY_PURCHASED!")));
    }

    @Test
    public void getPurchases()
    {
        PurchasingService.addProduct("iap_sp_2_1", "Pass", "ENTITLED", "4.99", "USD", "A pass");
        PurchasingService.markPaid("iap_sp_2_1");
        PurchasingService.markPaid("iap_coins_1_2");
        buy("iap_sp_2_1");
        buy("iap_coins_1_2");
        m_iap.getPurchases();
        assertTrue(m_iap.isBusy());
        idle();
        assertEquals(0, m_iap.getError());
        // The fulfilled consumable is no longer listed.
        assertArrayEquals(new String[] { "iap_sp_2_1" }, m_iap.getPurchaseList());
    }

    @Test
    public void onResumeBringsTheUser()
    {
        // Clearing the user id shows that a pause and resume fetches it again, together with the
        // marketplace.
        ReflectionHelpers.setField(m_iap, "m_currentUserId", null);
        m_controller.pause().resume();
        idle();
        assertEquals("local-user", ReflectionHelpers.getField(m_iap, "m_currentUserId"));
        assertEquals("US", ReflectionHelpers.getField(m_iap, "m_currentMarketplace"));
    }

    @Test
    public void consumeAndCloseOnlyLog()
    {
        ShadowLog.clear();
        m_iap.consume("iap_coins_1_1");
        m_iap.close();
        assertFalse(m_iap.isBusy());
        assertEquals(0, m_iap.getError());
        // One log line each, with no busy state and no error.
        assertEquals(2, ShadowLog.getLogsForTag("elLog").size());
    }
}
