package standin.ipao;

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
 * STAND-IN for the shops' back-office dossier web service (IPAO), which cannot be reached here: a
 * small server on this machine that answers its JSON calls from the files of a folder, one folder a
 * shop (its store number):
 * - /ipao/ref/STORE/REF, /ipao/rec/STORE/RECEIPT, /ipao/supplier/STORE/NO: the file
 *   STORE/ref/REF.json, STORE/rec/RECEIPT.json or STORE/supplier/NO.json (a reference's data, the
 *   returns of a receipt, a supplier's data);
 * - /ipao/dossier/STORE/NUMBER_DDMMYYYY: a dossier's data, STORE/dossier/NUMBER_DDMMYYYY.json;
 * - /ipao/dossiers/STORE: the shop's open dossiers, one {"num_dsm", "dat_dsm"} a file of
 *   STORE/dossier/ (a dossier closed in the back office is a file taken away).
 * What the folder does not hold answers 404. A file put in the folder is served at once.
 */
public class IpaoStandIn extends LocalHttpServer {

    private static final String PATH = "/ipao/";

    private final File folder;

    public IpaoStandIn(int port, String folder) {
        super(port, "/");
        this.folder = new File(folder);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(PATH) ? path.substring(PATH.length()).split("/") : new String[0];
        if (parts.length == 2 && parts[0].equals("dossiers")) {
            String[] files = new File(folder, parts[1] + "/dossier").list((dir, name) -> name.endsWith(".json"));
            String list = files == null ? "" : Arrays.stream(files).sorted().map(name -> name.substring(0, name.length() - 5).split("_"))
                    .map(key -> "{\"num_dsm\":" + key[0] + ",\"dat_dsm\":\"" + key[1].substring(0, 2) + "/" + key[1].substring(2, 4) + "/"
                            + key[1].substring(4) + "\"}")
                    .collect(Collectors.joining(","));
            send(exchange, 200, "[" + list + "]");
            return;
        }
        File file = parts.length == 3 ? new File(folder, parts[1] + "/" + parts[0] + "/" + parts[2] + ".json") : null;
        if (file != null && file.isFile()) {
            send(exchange, 200, Files.readString(file.toPath()));
        } else {
            send(exchange, 404, "{\"description\":\"No data for " + path + "\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new IpaoStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8031, args.length > 1 ? args[1] : "ipao").start();
    }
}
