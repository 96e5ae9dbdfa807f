package standin.docserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import standin.LocalHttpServer;

/**
 * STAND-IN for the customer's document server, which cannot be reached here: a small server on this
 * machine that answers its three CGI programs from the files of a folder.
 * - /cgi-bin/cgi-call/dagq?docid=ID: the invoice data of document ID, the "Name:Value" lines of
 *   documents/ID.txt; 404 when there is no such document.
 * - /cgi-bin/cgi-call/dagp?docid=ID&userid=USER: prints the label of document ID for USER, appending
 *   "ID;USER" to printed.txt, and answers true; false when there is no such document.
 * - /cgi-bin/cgi-call/itmq?ffp_item=CODE&brand_item=CODE: the first item of items.txt (lines
 *   "code_ffp;code_brand;descr;status") that matches the codes given, as an item_data element.
 */
public class DocumentServerStandIn extends LocalHttpServer {

    private static final String PATH = "/cgi-bin/cgi-call/";
    private static final String[] ITEM_FIELDS = { "code_ffp", "code_brand", "descr", "status" };

    private final File folder;

    public DocumentServerStandIn(int port, String folder) {
        super(port, PATH);
        this.folder = new File(folder);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String program = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        File document = new File(new File(folder, "documents"), new File(query.getOrDefault("docid", "") + ".txt").getName());
        switch (program) {
        case "dagq" -> {
            if (document.isFile()) {
                send(exchange, 200, Files.readString(document.toPath()));
            } else {
                send(exchange, 404, "");
            }
        }
        case "dagp" -> {
            boolean found = document.isFile();
            if (found) {
                Files.writeString(new File(folder, "printed.txt").toPath(), query.get("docid") + ";" + query.get("userid") + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(exchange, 200, String.valueOf(found));
        }
        case "itmq" -> send(exchange, 200, item(query.get("ffp_item"), query.get("brand_item")));
        default -> send(exchange, 404, "");
        }
    }

    private String item(String ffp, String brand) throws IOException {
        File items = new File(folder, "items.txt");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
        for (String line : items.isFile() ? Files.readAllLines(items.toPath()) : java.util.List.<String>of()) {
            String[] item = line.split(";", -1);
            if (item.length == ITEM_FIELDS.length && (ffp != null || brand != null)
                    && (ffp == null || ffp.equals(item[0])) && (brand == null || brand.equals(item[1]))) {
                xml.append("<item_data>");
                for (int i = 0; i < item.length; i++) {
                    xml.append('<').append(ITEM_FIELDS[i]).append('>').append(item[i].replace("&", "&amp;").replace("<", "&lt;"))
                            .append("</").append(ITEM_FIELDS[i]).append('>');
                }
                xml.append("</item_data>");
                break;
            }
        }
        return xml.append("</items>").toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new DocumentServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8022, args.length > 1 ? args[1] : "docserver").start();
    }
}
