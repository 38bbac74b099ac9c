// Stand-in for Facebook Android SDK 3's FacebookException: the error a dialog or session hands back.
package com.facebook;

public class FacebookException extends RuntimeException
{
    /**
     * Only the message constructor; the SDK's class also takes a cause or format arguments.
     */
    public FacebookException(String message)
    {
        super(message);
    }
}
