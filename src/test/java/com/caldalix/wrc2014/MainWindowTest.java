/*
 * Robolectric tests of MainWindow's platform glue: manifest meta-data, the file picker, the
 * question dialog, banner ads, duplicate launches, the keyboard, device facts, key handling and
 * saved state. Most tests build the window through start(), which keeps the controller so tearDown
 * can destroy it. Dialogs are posted to the main looper, so each one is fetched after idle().
 * Static settings a test changes are restored in finally blocks, because later tests read the same
 * values.
 */
package com.caldalix.wrc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.lanvavio.Game.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest
{
    private ActivityController<MainWindow> m_controller;

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainWindow start()
    {
        // Runs the lifecycle up to visible, so the views are attached to a window.
        m_controller = Robolectric.buildActivity(MainWindow.class).create().start().resume().visible();
        return m_controller.get();
    }

    @After
    public void tearDown()
    {
        // Null when a test fails before start(), so tearDown is skipped and does not throw.
        if (m_controller != null)
            m_controller.pause().stop().destroy();
    }

    @Test
    public void startReadsTheManifest()
    {
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.caldalix.wrc2014").applicationInfo.metaData;
        // Changes the live meta-data before create reads it; finally restores 0 so other tests see
        // the default texture type.
        metaData.putInt("fb.texture_type", 3);
        try
        {
            MainWindow window = start();
            assertEquals(3, MainWindow.getTextureType());
            assertFalse(MainWindow.isOBBBuild());
            // With no OBB build the OBB version code reads 0, while getVersionCode returns 1 in
            // this test setup.
            assertEquals(0, MainWindow.getOBBVersionCode());
            assertEquals(1, window.getVersionCode());
            // Matched with contains, so any other text in the same log line does not matter.
            assertTrue(ShadowLog.getLogsForTag("MainWindow").stream().anyMatch(l -> l.msg.contains("META DATA: isOBB:false texType:3")));
        }
        finally
        {
            metaData.putInt("fb.texture_type", 0);
        }
    }

    @Test
    public void filePickerWalksFoldersAndPicksFiles() throws Exception
    {
        start();
        File root = Environment.getExternalStorageDirectory();
        // Builds a folder holding a .png, plus a .txt and a .jpg at the root; the filter keeps
        // folders and files with a listed ending.
        new File(root, "pics").mkdirs();
        new File(root, "pics/a.png").createNewFile();
        new File(root, "b.txt").createNewFile();
        new File(root, "c.jpg").createNewFile();

        // The types are a semicolon-separated list of endings, so ".png;.jpg" accepts both.
        MainWindow.showFilePicker("Pick", ".png;.jpg");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sorted only for this check, since the dialog's order is not asserted.
        String[] items = Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).sorted().toArray(String[]::new);
        assertTrue(Arrays.asList(items).containsAll(Arrays.asList("c.jpg", "pics")));
        assertFalse(Arrays.asList(items).contains("b.txt"));

        // Clicking a folder opens a new dialog with its contents; it does not end the pick.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("pics"));
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.png", String.valueOf(shadowOf(dialog).getItems()[0]));
        shadowOf(dialog).clickOnItem(0);
        // Clicking a file ends the pick with its absolute path: the root plus /pics/a.png.
        assertTrue(MainWindow.isDialogDismissed());
        assertEquals(root.getAbsolutePath() + "/pics/a.png", MainWindow.getDialogSelection());

        // A second pick shows its own title and types from the storage root.
        MainWindow.showFilePicker("Pick photo", ".png");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick photo", String.valueOf(shadowOf(dialog).getTitle()));
        items = Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).toArray(String[]::new);
        assertTrue(Arrays.asList(items).contains("pics"));
        // c.jpg is gone because only .png matches now, while folders still show.
        assertFalse(Arrays.asList(items).contains("c.jpg"));

        // Cancel climbs a level at a time; at the root the picker ends with no selection.
        for (int i = 0; i < 30 && !MainWindow.isDialogDismissed(); i++)
        {
            // Each cancel opens the parent folder, so the loop runs until the root is left; the
            // limit of 30 makes a picker that never closes fail the test, where it would otherwise
            // hang.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            idle();
        }
        assertTrue(MainWindow.isDialogDismissed());
        // A cancelled pick leaves an empty selection, not null.
        assertEquals("", MainWindow.getDialogSelection());
    }

    @Test
    public void questionDialogReportsTheButton() throws Exception
    {
        MainWindow window = start();
        window.displayUIQuery("Title", "Sure?", "Yes", "No");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The query cannot be cancelled, so only a button answers it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(window.isUIQueryVisible());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(window.isUIQueryVisible());
        // The positive button gives true and closes the query.
        assertTrue(window.getUIQueryResult());

        // Asked from the engine's thread, the query reads as open, with no answer yet, at once.
        Thread engine = new Thread(() -> window.displayUIQuery("Title", "Sure?", "Yes", "No"));
        engine.start();
        engine.join();
        assertTrue(window.isUIQueryVisible());
        // Before the dialog even appears, the previous answer of true is already reset to false.
        assertFalse(window.getUIQueryResult());
        // Lets the dialog posted by the engine thread appear.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(window.getUIQueryResult());

        window.displayUIQuery("Title", "Note", "OK", null);
        idle();
        // A null negative label hides that button, leaving a note with one button.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void bannerAdShowsAndHides()
    {
        // The flag is static, so finally restores it for the other tests.
        Config.s_enableFlurryAds = true;
        try
        {
            start();
            MainWindow.showBannerAd();
            idle();
            // s_popUp is private, so reflection reads it.
            PopupWindow banner = ReflectionHelpers.getStaticField(MainWindow.class, "s_popUp");
            assertTrue(banner.isShowing());
            MainWindow.hideBannerAd();
            idle();
            assertFalse(banner.isShowing());
        }
        finally
        {
            Config.s_enableFlurryAds = false;
        }
    }

    @Test
    public void launcherStartAboveTheRunningWindowClosesTheCopy()
    {
        MainWindow window = start();
        ActivityController<MainWindow> copy = Robolectric.buildActivity(MainWindow.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A launcher intent for a window that is not the task root must be finished in create, and
        // the running window stays in s_activity.
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.create();
        assertTrue(copy.get().isFinishing());
        copy.destroy();
        assertSame(window, MainWindow.s_activity);
    }

    @Test
    public void keyboardShowsAndHides()
    {
        MainWindow window = start();
        InputMethodManager imm = (InputMethodManager) window.getSystemService(Context.INPUT_METHOD_SERVICE);
        window.displayKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        window.displayKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The listener compares the root's height with the visible frame: a keyboard covers 480 px.
        View root = window.getWindow().getDecorView();
        android.graphics.Rect frame = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(frame);
        root.layout(0, 0, root.getWidth(), frame.height() + 480);
        // The listener rereads the heights only on a global layout, so each layout is followed by
        // a dispatch.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(window.isKeyboardVisible());
        // With equal heights the difference is 0, so the keyboard reads as hidden.
        root.layout(0, 0, root.getWidth(), frame.height());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(window.isKeyboardVisible());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceFacts()
    {
        MainWindow window = start();
        assertTrue(window.hasInternetConnection());
        // Clearing the active network makes hasInternetConnection false.
        shadowOf((ConnectivityManager) window.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(window.hasInternetConnection());

        // 360x640 dp at xhdpi is 720x1280 px, which at 320 dpi is 2.25 by 4 inches; the diagonal
        // is the square root of 21.06, about 4.59.
        assertEquals(4.59f, window.getScreenDiagonalLength(), 0.01f);
        Locale.setDefault(Locale.UK);
        // Only the language part comes back: Locale.UK gives "en".
        assertEquals("en", window.getLocale());
        // The path is Config's static s_sdcardDir.
        assertEquals(Config.s_sdcardDir, window.getSDCardPath());
    }

    @Test
    public void volumeKeysAdjustTheMusicStreamAndBackDoesNothing()
    {
        MainWindow window = start();
        AudioManager audio = window.m_audioManager;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        // Each volume key moves the music stream one step and is consumed: 5 goes to 6 and back to
        // 5, while other keys return false.
        assertTrue(window.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(window.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        window.onBackPressed();
        // Back does not finish the window; enterBackground moves the task to the back instead.
        assertFalse(window.isFinishing());
        MainWindow.enterBackground();
        assertTrue(shadowOf(window).isTaskMovedToBack());
    }

    @Test
    public void savedStateComesBackOnRecreate()
    {
        start();
        Bundle saved = new Bundle();
        m_controller.saveInstanceState(saved);
        // Saving the state writes Test=12345 into the bundle.
        assertEquals(12345, saved.getLong("Test"));
        m_controller.pause().stop().destroy();

        ShadowLog.clear();
        m_controller = Robolectric.buildActivity(MainWindow.class).create(saved).start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(m_controller.get());
        // A rebuild from that bundle logs the restored value, proving the state came back.
        assertTrue(ShadowLog.getLogsForTag("MainWindow").stream().anyMatch(l -> l.msg.equals("save bundle contains Test=12345")));
    }
}
