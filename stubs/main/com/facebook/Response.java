// Stand-in for Facebook Android SDK 3's Response: the in-memory graph's answer to one Request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
    private final GraphObject m_graphObject;
    private final FacebookRequestError m_error;

    Response(GraphObject graphObject, FacebookRequestError error)
    {
        m_graphObject = graphObject;
        m_error = error;
    }

    public GraphObject getGraphObject()
    {
        return m_graphObject;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }
}
