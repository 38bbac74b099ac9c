// Stand-in for Facebook Android SDK 3's FacebookRequestError: why the in-memory graph refused a request.
package com.facebook;

public class FacebookRequestError
{
    /**
     * Two categories only, where the SDK's Category also has values such as SERVER and THROTTLING.
     */
    public enum Category { PERMISSION, OTHER }

    private final Category m_category;
    private final String m_message;

    FacebookRequestError(Category category, String message)
    {
        m_category = category;
        m_message = message;
    }

    public Category getCategory()
    {
        return m_category;
    }

    public String getErrorMessage()
    {
        return m_message;
    }
}
