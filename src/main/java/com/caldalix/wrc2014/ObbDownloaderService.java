/*
 * Makes the expansion downloader take its licence key and salt from the game's Config.
 */
package com.caldalix.wrc2014;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.lanvavio.Game.Config;

// The expansion file downloader of OBB builds, started by ObbActivity; it gives the library the
// licence key and salt from Config.
public class ObbDownloaderService extends DownloaderService
{
    @Override
    public String getPublicKey()
    {
        return Config.getOBBPublicKey();
    }

    @Override
    public byte[] getSALT()
    {
        return Config.getOBBSALT();
    }
}
