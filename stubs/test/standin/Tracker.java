package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game analytics tracker (tracker.honeytracks.com, posted to by its IP at
 * 127.0.0.1:80): keeps every POSTed body as its decoded form params and answers "ok".
 */
public final class Tracker
{
    private static final List<Map<String, String>> s_received = new CopyOnWriteArrayList<>();

    /** Starts the tracker on the shared port-80 server, as its default route. */
    public static void start() throws IOException
    {
        LoopbackHttp.route("*", Tracker::handle);
    }

    /** Takes the tracker down: port 80 refuses connections until start() is called again. */
    public static void stop()
    {
        LoopbackHttp.stop();
    }

    /** The bodies received so far, oldest first, each as its decoded form params. */
    public static List<Map<String, String>> received()
    {
        return s_received;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("ApiKey="))
        {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody())
        {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                               URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        s_received.add(params);
        byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, ok.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(ok);
        }
    }
}
