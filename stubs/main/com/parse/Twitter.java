package com.parse;

import org.apache.http.client.methods.HttpUriRequest;

/** Stand-in for Parse's Twitter helper: signs requests with the token of the signed-in Twitter account. */
public class Twitter
{
    volatile String m_token;

    public void signRequest(HttpUriRequest request)
    {
        // Sends only the token, unsigned, where Parse signs the request with full OAuth.
        request.setHeader("Authorization", "OAuth oauth_token=\"" + (m_token == null ? "" : m_token) + "\"");
    }
}
