// Stands for the licence check of Google's licence verification library together with Google Play's
// licensing server, which is not rebuilt: the server's stand-in always refuses, so every check ends in
// dontAllow(NOT_LICENSED), later on the main looper. Its refusal is neither signed nor cached, so the
// app's key and salt are taken and left unused; no key is made.
package com.google.android.vending.licensing;

import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    public static final int NOT_LICENSED = 1;

    /**
     * Takes no Context or Policy, unlike the library's constructor.
     */
    public LicenseChecker(byte[] salt, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
