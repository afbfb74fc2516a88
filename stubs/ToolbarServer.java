/*
 * Stand-in for the toolbar server, which can't be had here. A small working replacement written
 * from the app's calls: every answer is computed from the request. Loopback only.
 * Run: java stubs/ToolbarServer.java [port]   (default 7234)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ToolbarServer {
    private static final String BAR_SCRIPT = "(function(){var d=document.createElement('div');"
            + "d.textContent='Toolbar';d.style.cssText='position:fixed;right:8px;bottom:8px;width:64px;"
            + "height:32px;line-height:32px;text-align:center;border-radius:16px;background:#1565C0;"
            + "color:#FFF;font:12px sans-serif;z-index:9999';document.body.appendChild(d);})();";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7234);
        System.out.println("ToolbarServer on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ToolbarServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        switch (path) {
            case "/toolbar/getBallUrl.action":
                send(ex, 200, "text/plain", host + "/toolbar/bar/" + q.get("linkid") + ".js");
                return;
            case "/toolbar/getlayoutparam.action":
            case "/toolbar/initmenu.action":
                int side;
                try {
                    String[] wh = q.get("resolution").split("x");
                    side = Integer.parseInt(wh[0]) * 160 / Integer.parseInt(q.get("densityDpi")) / 6;
                } catch (RuntimeException e) {
                    send(ex, 400, "text/plain", "bad resolution or densityDpi");
                    return;
                }
                int margin = side / 4;
                if (path.endsWith("getlayoutparam.action")) {
                    send(ex, 200, "application/json", "{\"width\":" + side + ",\"high\":" + side
                            + ",\"marginright\":" + margin + ",\"marginbottom\":" + margin + "}");
                } else {
                    send(ex, 200, "text/html", menu(side, margin));
                }
                return;
            default:
                if (path.startsWith("/toolbar/bar/")) {
                    send(ex, 200, "application/javascript", BAR_SCRIPT);
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
        }
    }

    /** The toolbar page: one button toggles a larger size, one closes the toolbar. */
    private static String menu(int side, int margin) {
        return "<html><body style='margin:0;background:transparent'>"
                + "<button style='width:50%;height:100%;background:#2E7D32;color:#FFF' onclick=\"big=!big;"
                + "var s=big?" + side * 2 + ":" + side + ";"
                + "ToolBarJSInterface.notifyLayoutParam(s,s," + margin + "," + margin + ")\">Size</button>"
                + "<button style='width:50%;height:100%;background:#C62828;color:#FFF'"
                + " onclick='ToolBarJSInterface.close()'>Close</button>"
                + "<script>var big=false;</script></body></html>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
