package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' PendingResult: a result the Games stand-in has made, handed to the
 * callback later on the main looper, never inside the call.
 */
public class PendingResult<R>
{
    private final R m_result;

    public PendingResult(R result)
    {
        m_result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.onResult(m_result);
            }
        });
    }
}
