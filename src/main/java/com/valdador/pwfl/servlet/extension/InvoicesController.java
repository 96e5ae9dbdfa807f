/*
 * Asks a document server to print a label for one document and answers the browser with the
 * server's reply as plain text. The request carries a JSON object whose Id_dokumentu and username
 * go, URL-encoded, into a GET to the server's dagp script. The reply is read whole, trimmed and
 * returned unchanged, and any failure on the way answers error.
 */
package com.valdador.pwfl.servlet.extension;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/invoices")
public class InvoicesController {

    public static Logger log = Logger.getLogger(InvoicesController.class);

    @RequestMapping(value = "printLabel", method = RequestMethod.GET)
    @ResponseBody
    public String printLabel(@RequestParam String jSon) {
        log.debug("Drukowanie etykiety");

        String akcja = "OK";

        try {

            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            // A non-string value for either key fails the cast, which the catch turns into error;
            // a missing key reaches the URL as the text null.
            String idDokumentu = (String) userData.get("Id_dokumentu");
            String username = (String) userData.get("username");

            String ContextPath = System.getProperty("docserver.url", "http://localhost:8022") + "/cgi-bin/cgi-call/dagp?docid="
                    + URLEncoder.encode(String.valueOf(idDokumentu), "UTF-8")
                    + "&userid=" + URLEncoder.encode(String.valueOf(username), "UTF-8");

            URL url;

            url = new URL(ContextPath);
            log.debug("Laczenie sie z adresem :" + ContextPath);
            URLConnection con = url.openConnection();
            log.debug("Polaczono");
            String bufor;
            // The body is read byte by byte to its end and decoded as UTF-8 before trimming.
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream bajty = new ByteArrayOutputStream();
                int bajt = in.read();
                log.debug("Odczyt bajtow");

                while (bajt != -1) {
                    bajty.write(bajt);
                    bajt = in.read();
                }
                bufor = new String(bajty.toByteArray(), "UTF-8");
            }

            String resp = bufor.trim();
            if (resp == null) {
                throw (new Exception("Response is null"));
            }

            log.debug("Odpowiedź:" + resp);
            // Only true, in any case, is logged as printed; the reply is returned either way, so
            // the caller sees the server's own answer.
            if (resp.compareToIgnoreCase("true") == 0) {
                log.debug("Drukowanie powiodlo się");
            } else {
                log.debug("Drukowanie sie nie powiodlo");
            }

            akcja = resp;

        } catch (Exception e) {
            log.error(e.getMessage(), e);

            akcja = "error";
        }

        return akcja;
    }

}
