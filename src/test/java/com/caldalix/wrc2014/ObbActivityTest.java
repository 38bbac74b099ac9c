/*
 * Checks how MainWindow and ObbActivity handle an expansion file. Setup writes application
 * metadata for a build with an OBB of version 7 and length 5, and each test then writes files of
 * chosen lengths under external storage. It checks delivery, whether the download screen is
 * launched, and which path is reported. The metadata must be in place before start(), since the
 * window is created there. tearDown resets the metadata and the static back-button flag so that
 * later tests see a plain build.
 */
package com.caldalix.wrc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// An OBB build: version 7, a main expansion file of 5 bytes
@RunWith(RobolectricTestRunner.class)
public class ObbActivityTest
{
    /**
     * The file name every check expects, formed from the main prefix, version 7 and the package
     * name, which must agree with the version set in obbBuild.
     */
    private static final String NAME = "main.7.com.caldalix.wrc2014.obb";
    private File m_primary;
    private File m_backup;
    private Bundle m_metaData;
    private ActivityController<MainWindow> m_controller;

    @Before
    public void obbBuild()
    {
        // Edits to this bundle are made on Robolectric's package info, so code that reads
        // application metadata later in the same test sees them.
        m_metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.caldalix.wrc2014").applicationInfo.metaData;
        setMetaData(true, 7, 5);
        // Primary location under Android/obb/<package>; the backup sits one level up, directly
        // under Android/<package>.
        m_primary = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.caldalix.wrc2014/" + NAME);
        m_backup = new File(Environment.getExternalStorageDirectory(), "Android/com.caldalix.wrc2014/" + NAME);
    }

    @After
    public void tearDown()
    {
        // The window is torn down before the metadata is cleared, so it still sees the build it
        // was created with while it stops.
        if (m_controller != null)
            m_controller.pause().stop().destroy();
        setMetaData(false, 0, 0);
        // The flag is static and outlives the activity, so a back press in one test would
        // otherwise still be set in the next.
        ObbActivity.m_backButtonPressed = false;
    }

    private void setMetaData(boolean isOBB, int version, int length)
    {
        m_metaData.putBoolean("fb.isOBB", isOBB);
        m_metaData.putInt("fb.obb_version", version);
        m_metaData.putInt("fb.obb_file_length", length);
    }

    /**
     * Any earlier window is destroyed first, so a test that starts twice never has two MainWindows
     * alive at once.
     */
    private MainWindow start()
    {
        if (m_controller != null)
            m_controller.pause().stop().destroy();
        m_controller = Robolectric.buildActivity(MainWindow.class).create().start().resume().visible();
        return m_controller.get();
    }

    private static void write(File file, int length) throws Exception
    {
        // Parents are created because FileOutputStream fails when the directory is absent; the
        // content is zeros, since only the length is checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[length]);
        }
    }

    @Test
    public void expansionFilesDeliveredNeedsTheFileWithItsLength() throws Exception
    {
        MainWindow window = start();
        // Delivery depends on the length as well as on the file: 5 bytes matches the metadata, and
        // rewriting it with 4 bytes makes it undelivered again.
        assertFalse(ObbActivity.expansionFilesDelivered(window));
        write(m_primary, 5);
        assertTrue(ObbActivity.expansionFilesDelivered(window));
        write(m_primary, 4);
        assertFalse(ObbActivity.expansionFilesDelivered(window));
    }

    @Test
    public void startOpensTheDownloadScreenOnlyWithoutTheFile() throws Exception
    {
        MainWindow window = start();
        // Without the file, starting the window launches ObbActivity and the window is not done
        // until obbDownloadComplete is called.
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(ObbActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(window.isOBBDone());
        window.obbDownloadComplete();
        assertTrue(window.isOBBDone());

        write(m_primary, 5);
        // With a 5-byte file already present, a fresh window starts no other activity and counts
        // as done from the start.
        window = start();
        assertNull(shadowOf(window).getNextStartedActivity());
        assertTrue(window.isOBBDone());
    }

    @Test
    public void downloadScreenShowsTheRefusedLicenceAndBackLeaves()
    {
        MainWindow window = start();
        // The screen is built from the exact intent MainWindow started, so it gets whatever extras
        // the window put there.
        ObbActivity screen = Robolectric.buildActivity(ObbActivity.class, shadowOf(window).getNextStartedActivity()).setup().get();
        // Android runs the service that the screen starts
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), service.getComponent().getClassName());
        // startCommand takes flags 0 and start id 1; idling the main looper afterwards lets
        // results that the service posted to the main thread reach the screen.
        Robolectric.buildService(ObbDownloaderService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The status text is read as the first child of the content view, and a refused licence
        // leaves both the screen and the window not done.
        TextView status = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Download failed: this copy is not licensed", status.getText().toString());
        assertFalse(ObbActivity.isCompleted());
        assertFalse(window.isOBBDone());

        // Back is sent as a down and an up event; after the pair the static flag is set and the
        // screen is finishing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ObbActivity.m_backButtonPressed);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void obbPathPrefersThePrimaryThenTheBackup() throws Exception
    {
        MainWindow window = start();
        // With no file on disk the primary path is reported; a backup alone is reported instead,
        // and once the primary exists it wins again.
        assertEquals(m_primary.getAbsolutePath(), window.getOBBPath());
        write(m_backup, 5);
        assertEquals(m_backup.getAbsolutePath(), window.getOBBPath());
        write(m_primary, 5);
        assertEquals(m_primary.getAbsolutePath(), window.getOBBPath());
    }
}
