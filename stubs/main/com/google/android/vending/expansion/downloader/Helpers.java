// Stands for the file helpers of Google's APK expansion downloader library: the name and place of an
// app's expansion file under external storage, and whether it is there with the expected length.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    // "main.<version>.<package>.obb", as Google Play names the main expansion file
    public static String getExpansionAPKFileName(Context c, int versionCode)
    {
        return "main." + versionCode + "." + c.getPackageName() + ".obb";
    }

    // The file under <external storage>/Android/obb/<package>/ exists and has fileSize bytes
    public static boolean doesFileExist(Context c, String fileName, long fileSize)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        File file = new File(dir, fileName);
        // A file of the wrong length is left in place; the library's version takes a flag to
        // delete it.
        return file.exists() && file.length() == fileSize;
    }
}
