package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the public HTTP hosts that the code names (the tracker, Facebook's picture host):
 * one server on 127.0.0.1:80, where stubs/hosts points those names, routed by the Host header.
 * A request whose host has no route of its own goes to the route "*".
 */
public final class LoopbackHttp
{
    private static final Map<String, HttpHandler> s_routes = new ConcurrentHashMap<>();
    private static HttpServer s_server;

    public static synchronized void route(String host, HttpHandler handler) throws IOException
    {
        s_routes.put(host, handler);
        if (s_server != null)
            return;
        s_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        s_server.createContext("/", exchange -> {
            String host1 = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler h = s_routes.getOrDefault(host1, s_routes.get("*"));
            if (h == null)
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
            else
                h.handle(exchange);
        });
        s_server.setExecutor(Executors.newCachedThreadPool());
        s_server.start();
    }

    /** Takes every route down: port 80 refuses connections until the next route call. */
    public static synchronized void stop()
    {
        if (s_server != null)
            s_server.stop(0);
        s_server = null;
    }
}
