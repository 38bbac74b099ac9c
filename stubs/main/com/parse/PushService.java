/*
 * setDefaultPushCallback keeps only the context and ignores cls, the activity that Parse opens for
 * a notification.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Parse's PushService: keeps the context that this device's pushes are delivered to. */
public class PushService
{
    static Context s_context;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls)
    {
        s_context = context;
    }
}
