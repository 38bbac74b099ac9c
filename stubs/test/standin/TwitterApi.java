package standin;

import com.parse.ParseTwitterUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Twitter's API, api.twitter.com over HTTPS, on 127.0.0.1:443 with the build's key
 * store (system property standin.keystore): the calls that drNetworkParse makes answer 200 and keep
 * the posted fields, answering with the token's account, when the OAuth token was issued by the
 * Twitter sign-in stand-in, else 401.
 */
public final class TwitterApi
{
    /**
     * Any other path gets 404, though Twitter serves many more endpoints.
     */
    private static final List<String> PATHS = Arrays.asList("/1.1/statuses/update.json",
        "/1.1/statuses/update_with_media.json", "/1.1/account/update_profile_image.json",
        "/1.1/account/update_profile_background_image.json", "/1.1/account/verify_credentials.json");
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
    private static final Map<String, Map<String, String>> s_posted = new ConcurrentHashMap<>();
    private static HttpsServer s_server;

    public static synchronized void start() throws Exception
    {
        if (s_server != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s_server.createContext("/", TwitterApi::handle);
        s_server.setExecutor(Executors.newCachedThreadPool());
        s_server.start();
    }

    /** The fields last posted to path (form or multipart, by name), or null. */
    public static Map<String, String> posted(String path)
    {
        return s_posted.get(path);
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String account = token.find() ? ParseTwitterUtils.accountOf(token.group(1)) : null;
        int code = 200;
        if (!PATHS.contains(path))
            code = 404;
        else if (account == null)
            code = 401;
        else
            s_posted.put(path, fields(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")), body));
        // A success gives only id_str, holding the account, where Twitter returns a full tweet or
        // user object. Errors carry the HTTP status as their code, where Twitter uses codes of its
        // own.
        byte[] answer = (code == 200 ? "{\"id_str\":\"" + account + "\"}" : "{\"errors\":[{\"code\":" + code + "}]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static Map<String, String> fields(String contentType, String body)
    {
        Map<String, String> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^;\"\\s]+)").matcher(contentType);
        if (boundary.find())
        {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1))))
            {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find() && part.endsWith("\r\n"))
                    fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        else if (!body.isEmpty())
        {
            for (String pair : body.split("&"))
            {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }
}
