/*
 * Checks drNetworkIAP inside a Robolectric MainWindow, with products and payments set through
 * static IabHelper calls and IabHelper.reset called after each test. Calls return at once and
 * leave the object busy. waitFor drains the main Looper until it is free, and getError then gives
 * 0 for success, 1 for failure and 2 for a backed-out purchase. setActivity and open come first:
 * before open or after close, every call fails at once with 1.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caldalix.wrc2014.MainWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class drNetworkIAPTest
{
    private MainWindow m_window;
    private drNetworkIAP m_iap;

    @Before
    public void setUp()
    {
        m_window = Robolectric.buildActivity(MainWindow.class).setup().get();
        m_iap = new drNetworkIAP();
        // purchase starts its screen from this activity, which is where buy looks for it.
        m_iap.setActivity(m_window);
    }

    @After
    public void tearDown()
    {
        m_iap.close();
        IabHelper.reset();
    }

    /**
     * At most 100 rounds of 20 ms. The final assert makes an operation that never finishes fail
     * here rather than in later checks.
     */
    private void waitFor() throws InterruptedException
    {
        for (int i = 0; i < 100 && m_iap.isBusy(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(m_iap.isBusy());
    }

    private void open() throws InterruptedException
    {
        m_iap.open();
        // open returns before setup is done; its result is known only after waitFor.
        assertTrue(m_iap.isBusy());
        waitFor();
        assertEquals(0, m_iap.getError());
    }

    // The store's purchase screen answers with _resultCode through MainWindow.onActivityResult.
    private void buy(String _sku, int _resultCode) throws InterruptedException
    {
        m_iap.purchase(_sku);
        ShadowActivity.IntentForResult screen = shadowOf(m_window).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE_SCREEN, screen.intent.getAction());
        assertTrue(m_iap.isBusy());
        // purchase stays busy until the screen it started answers, and receiveResult supplies that
        // answer with _resultCode.
        shadowOf(m_window).receiveResult(screen.intent, _resultCode, new Intent());
        waitFor();
    }

    @Test
    public void openSetsUpLaterAndFailingSetupGivesError() throws Exception
    {
        open();
        m_iap.close();
        // After close the same object can be opened again; with setup made to fail, open ends with
        // error 1.
        IabHelper.failSetup(true);
        m_iap.open();
        waitFor();
        assertEquals(1, m_iap.getError());
    }

    @Test
    public void getProductsGivesPricesInAskedOrder() throws Exception
    {
        IabHelper.addProduct("coins", "$0.99");
        IabHelper.addProduct("car", "$1.99");
        open();
        m_iap.getProducts(new String[] { "car", "none", "coins" });
        waitFor();
        assertEquals(0, m_iap.getError());
        // Prices follow the asked order, not the addProduct order, and an unknown SKU such as
        // "none" keeps its slot as "".
        assertArrayEquals(new String[] { "$1.99", "", "$0.99" }, m_iap.getPriceList());
    }

    @Test
    public void purchaseBackedOutUnpaidAndPaid() throws Exception
    {
        IabHelper.addProduct("car", "$1.99");
        open();
        // A cancelled screen gives 2. RESULT_OK gives 1 until markPaid records payment, and 0
        // after that.
        buy("car", Activity.RESULT_CANCELED);
        assertEquals(2, m_iap.getError());
        buy("car", Activity.RESULT_OK);
        assertEquals(1, m_iap.getError());
        IabHelper.markPaid("car");
        buy("car", Activity.RESULT_OK);
        assertEquals(0, m_iap.getError());
    }

    @Test
    public void getPurchasesThenConsumeOwnedAndNotOwned() throws Exception
    {
        IabHelper.markPaid("coins");
        open();
        buy("coins", Activity.RESULT_OK);
        m_iap.getPurchases();
        waitFor();
        assertArrayEquals(new String[] { "coins" }, m_iap.getPurchaseList());
        m_iap.consume("coins");
        waitFor();
        assertEquals(0, m_iap.getError());
        // Once coins has been consumed, a second consume fails at once with 1 and needs no wait;
        // getPurchases then lists nothing.
        m_iap.consume("coins");
        assertEquals(1, m_iap.getError());
        m_iap.getPurchases();
        waitFor();
        assertEquals(0, m_iap.getPurchaseList().length);
    }

    @Test
    public void callsBeforeOpenAndAfterCloseFail() throws Exception
    {
        // Round 0 runs before any open, and round 1 after open and close. In both, each call must
        // fail synchronously without turning busy.
        for (int round = 0; round < 2; round++)
        {
            if (round == 1)
            {
                open();
                m_iap.close();
            }
            m_iap.getProducts(new String[] { "car" });
            assertEquals(1, m_iap.getError());
            m_iap.getPurchases();
            assertEquals(1, m_iap.getError());
            m_iap.purchase("car");
            assertEquals(1, m_iap.getError());
            m_iap.consume("car");
            assertEquals(1, m_iap.getError());
            assertFalse(m_iap.isBusy());
        }
    }
}
