/*
 * Checks drNetworkHTTP against a JDK HttpServer on loopback, with a new server for each test. "/"
 * answers 201 with X-Test and "got <method>" and records headers k and k2 and the request body.
 * "/moved" answers 302, and "/empty" answers 204. Each test issues a request, waits on isBusy
 * through waitFor, then reads the results.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class drNetworkHTTPTest
{
    private HttpServer m_server;
    private String m_url;
    private String m_postHeaders;
    private byte[] m_postBody;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which m_url then reads back.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", exchange -> {
            // For the POST test this gives "v,v2"; a header that was not sent shows as "null".
            m_postHeaders = exchange.getRequestHeaders().getFirst("k") + "," + exchange.getRequestHeaders().getFirst("k2");
            m_postBody = exchange.getRequestBody().readAllBytes();
            byte[] body = ("got " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/path");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        m_server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        m_server.start();
        m_url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/path";
    }

    @After
    public void tearDown()
    {
        m_server.stop(0);
    }

    /**
     * At most 100 rounds of 50 ms, about 5 seconds. Idling the main Looper each round runs tasks
     * queued to the main thread, which would otherwise never run on this test thread.
     */
    private static void waitFor(drNetworkHTTP _http) throws InterruptedException
    {
        for (int i = 0; i < 100 && _http.isBusy(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getReturnsStatusHeadersAndBody() throws Exception
    {
        drNetworkHTTP http = drNetworkHTTP.issueGet(m_url);
        // The request runs in the background, so the object is still busy right after issueGet
        // returns.
        assertTrue(http.isBusy());
        waitFor(http);
        assertEquals(201, http.getStatusCode());
        // The JDK server may send the name as X-test, so both spellings pass.
        assertTrue(http.getHeaders().contains("X-test: yes\r\n") || http.getHeaders().contains("X-Test: yes\r\n"));
        assertEquals("got GET", new String(http.getBody(), StandardCharsets.UTF_8));

        // A redirect reaches the caller as it is.
        http = drNetworkHTTP.issueGet(m_url.replace("/path", "/moved"));
        waitFor(http);
        assertEquals(302, http.getStatusCode());
        assertTrue(http.getHeaders().contains("Location: /path\r\n"));

        // A response without an entity ends with an empty body.
        http = drNetworkHTTP.issueGet(m_url.replace("/path", "/empty"));
        waitFor(http);
        assertFalse(http.isBusy());
        assertEquals(204, http.getStatusCode());
        // This is a zero-length array, unlike the null body when no response arrives.
        assertEquals(0, http.getBody().length);
    }

    @Test
    public void postSendsHeadersAndCountsTheBody() throws Exception
    {
        byte[] data = new byte[40000];
        data[123] = 7;
        // The extra headers are one string split by "\n", so the server receives k: v and k2: v2.
        drNetworkHTTP http = drNetworkHTTP.issuePost(m_url, "k: v\nk2: v2", data);
        waitFor(http);
        assertEquals("got POST", new String(http.getBody(), StandardCharsets.UTF_8));
        assertEquals("v,v2", m_postHeaders);
        assertArrayEquals(data, m_postBody);
        // Only body bytes are counted: 40000.
        assertEquals(data.length, http.getBytesSent());
    }

    @Test
    public void unreachableUrlLeavesNoResponse() throws Exception
    {
        // With the server stopped the connection fails, and status -1 with a null body marks that
        // no response arrived.
        m_server.stop(0);
        drNetworkHTTP http = drNetworkHTTP.issueGet(m_url);
        waitFor(http);
        assertEquals(-1, http.getStatusCode());
        assertNull(http.getBody());
    }
}
