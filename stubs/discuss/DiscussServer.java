/*
 * Stand-in for the Bible Discuss backend that CmfDiscussWatch polls (a hosted REST service that
 * cannot be had here), for running and testing the app on this machine. Plain JDK code: it holds
 * the posts added as rows by POST /rest/v1/bd_posts (a JSON object with id, user_id, vref, as the
 * web app adds them) and answers POST /rest/v1/rpc/bd_latest with the newest one as a one-row
 * array, or [] while it holds none. A request without the key it was started with as its apikey
 * header gets 401. It listens on loopback only.
 *
 * Run: java stubs/discuss/DiscussServer.java <port> <key>
 */
package discuss;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DiscussServer {

    /** Starts the server on the loopback port (0 picks a free one) and returns it. */
    public static HttpServer start(int port, String key) throws IOException {
        List<String> posts = new ArrayList<>();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/rest/v1/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            int code = 200;
            String out = "";
            synchronized (posts) {
                if (!key.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                    code = 401;
                    out = "{\"message\":\"Invalid API key\"}";
                } else if (!"POST".equals(ex.getRequestMethod())) {
                    code = 405;
                } else if (path.equals("/rest/v1/bd_posts")) {
                    if (body.startsWith("{") && body.endsWith("}")) { posts.add(body); code = 201; }
                    else code = 400;
                } else if (path.equals("/rest/v1/rpc/bd_latest")) {
                    out = posts.isEmpty() ? "[]" : "[" + posts.get(posts.size() - 1) + "]";
                } else {
                    code = 404;
                }
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Bible Discuss stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }
}
