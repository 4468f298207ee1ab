// Stand-in for the social media channel server (an attribution service that can't be had here):
// a small HTTP server on this machine. GET /social_media/channel?package=P answers the record the
// example or a test gave for P, else {"hasRecord":false}.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaServer {
    private final Map<String, String[]> records = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on the loopback address at the given port (0 for any free one). */
    public SocialMediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/social_media/channel", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String pkg = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("package=")) pkg = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
            }
            String[] record = pkg == null ? null : records.get(pkg);
            JSONObject body = new JSONObject();
            try {
                body.put("hasRecord", record != null);
                if (record != null) body.put("channelId", record[0]).put("kolName", record[1]);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void putRecord(String packageName, String channelId, String kolName) {
        records.put(packageName, new String[] {channelId, kolName});
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
