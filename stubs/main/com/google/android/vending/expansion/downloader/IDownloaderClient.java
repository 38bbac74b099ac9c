// Stands for the client interface of Google's APK expansion downloader library: the download states
// that the downloader service reports to the screen that shows them.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient
{
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;

    // Called on the main looper, once on connecting and then at each change
    void onDownloadStateChanged(int newState);
}
