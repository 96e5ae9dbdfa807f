package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN support: the small HTTP server on this machine's loopback address that each stand-in of
 * an outside web service answers on. The stand-in handles the requests under its path; each
 * exchange is closed after it. With the decoding of a form or query and of a path segment.
 */
public abstract class LocalHttpServer {

    private final int port;
    private final String path;
    private HttpServer server;

    protected LocalHttpServer(int port, String path) {
        this.port = port;
        this.path = path;
    }

    /** Where the port is taken already, it says so and leaves the server there to answer. */
    public synchronized void start() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (java.net.BindException e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("Port {} is taken; the server there answers", port);
            return;
        }
        server.createContext(path, exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                failed(exchange, e);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port it listens on (the one it was given, or the free one picked for 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** Answers a request whose handling failed; by default the failure goes on to the server. */
    protected void failed(HttpExchange exchange, RuntimeException failure) throws IOException {
        throw failure;
    }

    /** The names and values of a form or a query ("" for a name without a value). */
    protected static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A path segment: a plus sign stands for itself there. */
    protected static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
