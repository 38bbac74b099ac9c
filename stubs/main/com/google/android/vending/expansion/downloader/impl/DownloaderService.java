// Stands for the service of Google's APK expansion downloader library, which asks Google Play's
// licensing server where the app's expansion files are and then downloads them. Here it only runs the
// licence check (the server's stand-in always refuses), so it ends in STATE_FAILED_UNLICENSED and
// downloads nothing. Its state and its one client live in memory for the process.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service implements LicenseCheckerCallback
{
    private static int sState = IDownloaderClient.STATE_IDLE;
    private static IDownloaderClient sClient = null;

    // The app's licence key (base64) and the salt of its cached licence answers
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    // The screen's side: it gets the current state at once and then every change
    public static void connect(IDownloaderClient client)
    {
        sClient = client;
        setState(sState);
    }

    public static void disconnect(IDownloaderClient client)
    {
        if (sClient == client)
            sClient = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null here, so nothing can bind. The library's service returns a Messenger binder,
        // through which clients connect and get their state.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        new LicenseChecker(getSALT(), getPublicKey()).checkAccess(this);
        return START_NOT_STICKY;
    }

    @Override
    public void dontAllow(int reason)
    {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf();
    }

    private static void setState(final int state)
    {
        sState = state;
        final IDownloaderClient client = sClient;
        if (client == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                client.onDownloadStateChanged(state);
            }
        });
    }
}
