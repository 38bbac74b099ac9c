package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Replacement for Android's AndroidHttpClient, which later class libraries dropped: hands each
 * request on to Apache HttpClient 4.5 with the given user agent and, as in Android's, no redirect
 * handling.
 */
public final class AndroidHttpClient
{
    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String _userAgent)
    {
        // Unlike Android's class, no 60-second timeouts are set and requests on the main thread
        // are not refused.
        m_client = HttpClients.custom().setUserAgent(_userAgent).disableRedirectHandling().build();
    }

    public static AndroidHttpClient newInstance(String _userAgent)
    {
        return new AndroidHttpClient(_userAgent);
    }

    public HttpResponse execute(HttpUriRequest _request) throws IOException
    {
        return m_client.execute(_request);
    }

    public void close()
    {
        try
        {
            m_client.close();
        }
        catch (IOException e)
        {
        }
    }
}
