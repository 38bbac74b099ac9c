// Stand-in for Facebook Android SDK 3's FacebookOperationCanceledException: the user backed out.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
    public FacebookOperationCanceledException(String message)
    {
        super(message);
    }
}
