package standin.nbp;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import standin.LocalHttpServer;

/**
 * STAND-IN for the national bank's exchange-rate tables, which cannot be reached here: a small
 * server on this machine that serves the rate tables (the bank's XML files, named as the bank names
 * them, e.g. a001z260105.xml) lying in a folder, under /kursy/xml/NAME.xml, and their list under
 * /kursy/xml/dir.txt: the names of the folder's XML files without the extension, one a line, in
 * order. A file put in the folder is served at once.
 */
public class NbpRatesStandIn extends LocalHttpServer {

    private static final String PATH = "/kursy/xml/";

    private final File folder;

    public NbpRatesStandIn(int port, String folder) {
        super(port, "/");
        this.folder = new File(folder);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] tables = folder.list((dir, name) -> name.endsWith(".xml"));
        String name = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
        if (name.equals("dir.txt")) {
            String list = tables == null ? "" : Arrays.stream(tables).sorted()
                    .map(table -> table.substring(0, table.length() - 4) + "\r\n").collect(Collectors.joining());
            send(exchange, 200, "text/plain", list.getBytes(StandardCharsets.UTF_8));
        } else if (tables != null && Arrays.asList(tables).contains(name)) {
            send(exchange, 200, "text/xml", Files.readAllBytes(new File(folder, name).toPath()));
        } else {
            send(exchange, 404, "text/plain", ("No table " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new NbpRatesStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9312, args.length > 1 ? args[1] : "nbp").start();
    }
}
