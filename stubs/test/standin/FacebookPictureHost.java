// Stand-in for Facebook's profile picture host (http://graph.facebook.com/<id>/picture?width=W&height=H,
// on the shared 127.0.0.1:80 server): a W x H PNG for a user id that the in-memory graph knows, 404 otherwise.
package standin;

import com.facebook.StandinGraph;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class FacebookPictureHost
{
    public static void start() throws IOException
    {
        LoopbackHttp.route("graph.facebook.com", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 3 || !path[2].equals("picture") || !StandinGraph.knows(path[1]))
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int width = 50, height = 50;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
            {
                if (pair.startsWith("width="))
                    width = Integer.parseInt(pair.substring(6));
                else if (pair.startsWith("height="))
                    height = Integer.parseInt(pair.substring(7));
            }
            // One colour a user, from the id.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    image.setRGB(x, y, 0xFF000000 | path[1].hashCode());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // Answers 200 with the image itself, where Facebook answers with a redirect to the
            // picture unless the request asks for no redirect.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
    }
}
