package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Replacement for Android's AndroidHttpClient, which later class libraries dropped: hands each
 * request on to Apache HttpClient 4.5 with the given user agent. Plain HTTP only: HttpClient's
 * default TLS set-up clashes with the older org.apache.http.conn.ssl classes that Android's
 * class library still holds.
 */
public final class AndroidHttpClient
{
    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String _userAgent)
    {
        m_client = HttpClients.custom().setUserAgent(_userAgent).setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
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
