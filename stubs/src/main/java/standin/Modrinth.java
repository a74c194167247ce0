// Stand-in for Modrinth's version list on this machine, written for XPickup
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

final class Modrinth {
    private static volatile int port = -1;
    private static boolean redirecting;

    private Modrinth() {
    }

    static synchronized HttpServer start(Map<String, List<String>> versions) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder body = new StringBuilder();
            versions.forEach((slug, list) -> {
                if (path.equals("/v2/project/" + slug + "/version")) {
                    // Each version object carries only version_number, whereas the Modrinth API
                    // returns many more fields for every version.
                    list.forEach(version -> body.append(body.length() == 0 ? "[" : ",").append("{\"version_number\":\"").append(version).append("\"}"));
                    body.append(list.isEmpty() ? "[]" : "]");
                }
            });
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.length() == 0 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        port = http.getAddress().getPort();
        if (!redirecting) {
            redirecting = true;
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Only https requests to api.modrinth.com are answered, and they go to this
                    // loopback server; any other https URL fails with IOException instead of
                    // reaching the network.
                    if (!"api.modrinth.com".equals(url.getHost())) {
                        throw new IOException("No network here for " + url);
                    }
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
                }
            });
        }
        return http;
    }
}
