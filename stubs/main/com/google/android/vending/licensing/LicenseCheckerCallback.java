// Stands for the callback of Google's licence verification library; only the refusal is ever called,
// since the licensing server's stand-in (LicenseChecker) always refuses.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void dontAllow(int reason);
}
