/*
 * Shows a download screen for the expansion file, starts the downloader service and mirrors its
 * progress as text in a single TextView. The service is started once in onCreate; the activity
 * connects to it on every start and disconnects on every stop, so state changes arrive only while
 * it is visible. It ends in one of two ways, each leaving a static flag: a completed download sets
 * s_completed, and back sets m_backButtonPressed.
 */
package com.caldalix.wrc2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// The download screen of OBB builds. MainWindow starts it when the main expansion file is missing,
// polls isCompleted() and ends the app once m_backButtonPressed is set.
public class ObbActivity extends Activity implements IDownloaderClient
{
    /**
     * Only onBackPressed sets this, and nothing in this class ever clears it.
     */
    public static boolean m_backButtonPressed = false;
    /**
     * Static so the result outlives the finished activity; it is only set to true, when
     * STATE_COMPLETED arrives.
     */
    private static boolean s_completed = false;

    private TextView m_status;

    public static boolean isCompleted()
    {
        return s_completed;
    }

    // The main expansion file is under external storage's Android/obb/<package>/ with the length
    // that the manifest gives
    public static boolean expansionFilesDelivered(Context c)
    {
        String fileName = Helpers.getExpansionAPKFileName(c, MainWindow.getOBBVersionCode());
        return Helpers.doesFileExist(c, fileName, MainWindow.getOBBFileLength());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_status = new TextView(this);
        setContentView(m_status);

        // The service is started before onStart runs connect, so the download goes on apart from
        // this screen's connection.
        startService(new Intent(this, ObbDownloaderService.class));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        DownloaderService.connect(this);
    }

    @Override
    public void onStop()
    {
        // Disconnect comes before super.onStop, pairing it with the connect made in onStart.
        DownloaderService.disconnect(this);
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        m_backButtonPressed = true;
        // Ends the screen without setting s_completed, so the two exits can be told apart.
        finish();
    }

    public void onDownloadStateChanged(int newState)
    {
        Log.i("ObbActivity", "Download state: " + newState);
        m_status.setText(getStateText(newState));

        if (newState == STATE_COMPLETED)
        {
            s_completed = true;
            finish();
        }
    }

    private static String getStateText(int state)
    {
        switch (state)
        {
            case STATE_IDLE:              return "Waiting for the download to start";
            case STATE_FETCHING_URL:      return "Checking the licence";
            case STATE_COMPLETED:         return "Download complete";
            case STATE_FAILED_UNLICENSED: return "Download failed: this copy is not licensed";
        }
        // Any other state, such as a download in progress, blanks the status text.
        return "";
    }
}
