/*
 * Serves three HTTP endpoints under /custom/servlet, each taking one JSON request parameter that
 * Jackson parses into a map of values. The first runs a native SQL check on
 * pm_idx_proces_reklamacji to see whether a claim number and brand already belong to another
 * process. The second renders a Jasper document to a temporary file and stores it through
 * AddDocumentToArchive. The third builds a query URL for an external item service and flattens its
 * XML reply into a map. Failures are caught and logged, and each endpoint returns an empty string
 * or an error map instead of throwing.
 */
package com.valdador.pwfl.servlet.extension.P0013Reklamacje;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0013Reklamacje.GenerateAttachFromJasper;
import com.talrarex.util.extension.P0013Reklamacje.GetHttpData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
@RequestMapping("/custom/servlet")
public class ReklamacjeController {

    public static Logger log = Logger.getLogger(ReklamacjeController.class);

    /**
     * Metoda sprawdza czy numer reklamacji nie jest juz zaindeksowny w procesie
     * @param jSon - dane wejściowe w formacie JSON
     * @return identyfikator procesu z tym numerem reklamacji lub "OK"
     */
    @RequestMapping(value = "CheckUniqueNoRecl")
    @ResponseBody
    public String CheckUniqueNoRecl(@RequestParam final String jSon) {
        log.debug("Sprawdzanie unikalności ");
        // The session is declared outside the try block so the finally block can close it whether
        // parsing, opening or querying fails.
        Session session = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The JSON is read into a raw map and the values are cast to String, so a non-string
            // JSON value raises ClassCastException, which the catch block turns into "".
            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            String processId = (String) userData.get("processId");
            String numerReklamacji = (String) userData.get("numerReklamacji");
            String marka = (String) userData.get("marka");
            session = HibernateUtil.getSessionFactory().openSession();
            // All three values are bound as parameters rather than concatenated. Because the
            // operators are LIKE, any % or _ in a value acts as a wildcard. The "processid not
            // like" clause keeps the calling process's own index row from counting as a duplicate.
            String sQuery = "Select distinct identyfikator from pm_idx_proces_reklamacji where numer_reklamacji like ? and processid not like ? and marka like ?";
            Query query = session.createSQLQuery(sQuery);
            query.setString(1, numerReklamacji);
            query.setString(2, processId);
            query.setString(3, marka);
            // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, which is how
            // the identifier is read by name below.
            query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> lQueryResult = query.list();
            String sResponse = "";
            // Only the first row is used, so if several other processes share the number, the one
            // returned depends on database row order.
            if (lQueryResult != null && lQueryResult.size() > 0) {
                sResponse = (String) lQueryResult.get(0).get("identyfikator");
            } else {
                // "OK" means no other process holds this claim number for this brand, and callers
                // must tell it apart from a returned identifier.
                sResponse = "OK"; //TODO: Hardcode
            }
            return sResponse;
        } catch (Exception ex) {
            log.error("Błąd pobierania danych");
            log.error(ex.getMessage(), ex);
            // An empty string signals failure and differs from both "OK" and an identifier.
            return "";
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
    }

    /**
     * Metoda generuje dokument z szablonu Jasper i dodaje go do archiwum
     * @param jSon - dane wejściowe w formacie JSON
     * @return String - identyfikator pliku zakodowany w Base64
     */
    @RequestMapping(value = "GenerateJasperRecord")
    @ResponseBody
    public String GenerateJasperRecord(@RequestParam final String jSon) {
        log.debug("Sprawdzanie unikalności ");
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            // The claim number is used both as a Jasper input and as the prefix of the output
            // name.
            String sNumerReklamacji = (String) userData.get("numerReklamacji");
            String sMarka = (String) userData.get("marka");

            GenerateAttachFromJasper generateAttachFromJasper = new GenerateAttachFromJasper();
            // The template key is "modelPath" followed by the brand, so brand "X" gives
            // "modelPathX". The output name appends the current time in milliseconds, so claim
            // "R1" at time 1000 gives "R11000", which keeps repeated generations for one claim
            // apart.
            String sTempPath = generateAttachFromJasper.getDocumentPath("modelPath" + sMarka, sNumerReklamacji, sNumerReklamacji + System.currentTimeMillis());
            log.debug("Scieżka do załącznika to: " + sTempPath);
            // The generated file is archived under a fixed name, description, document class and
            // user, and the archive file id comes back.
            Long fileId = AddDocumentToArchive(sTempPath, "tempFile.pdf", "Plik tymczasowy", "Reklamacje temp", "admin"); //TODO HARDCODE
            // The id is turned into its decimal text and then Base64-encoded, so id 42 is encoded
            // from "42".
            return Tools.encodeStringBase64(String.valueOf(fileId));
        } catch (Exception ex) {
            log.error("Błąd pobierania danych");
            log.error(ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Metoda pobiera niezbędne dane z serwera klienta do procesu
     * @param jSon - dane wejściowe w formacie JSON
     * @return dane pozycji zwrócone przez serwer
     */
    @RequestMapping(value = "GetFromServer", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, String> GetFromServer(@RequestParam final String jSon) {
        log.debug("Pobieranie danych z serwera klienta");
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            // Either code may be missing or empty, and the branches below pick the query
            // parameters from whichever are present.
            String kodFpp = (String) userData.get("kodFpp");
            String kodKlient = (String) userData.get("kodKlient");

            //TODO: Hardcode
            String sUrl = System.getProperty("docserver.url", "http://localhost:8022") + "/cgi-bin/cgi-call/itmq?";
            // Both codes present gives both parameters, and only one present gives just that
            // parameter. Values are URL-encoded, so kodFpp "A B" with an empty kodKlient yields
            // "ffp_item=A+B".
            if (kodFpp != null && kodKlient != null && !kodFpp.isEmpty() && !kodKlient.isEmpty()) {
                sUrl += "ffp_item=" + URLEncoder.encode(kodFpp, "UTF-8") + "&brand_item=" + URLEncoder.encode(kodKlient, "UTF-8");
            } else if (kodFpp != null && !kodFpp.isEmpty()) {
                sUrl += "ffp_item=" + URLEncoder.encode(kodFpp, "UTF-8");
            } else if (kodKlient != null && !kodKlient.isEmpty()) {
                sUrl += "brand_item=" + URLEncoder.encode(kodKlient, "UTF-8");
            } else {
                // With neither code present the URL is null, and it is passed to getData as it
                // stands.
                sUrl = null;
            }
            log.debug("Wygenerowano url: " + sUrl);
            
            GetHttpData getHttpData = new GetHttpData();
            String serwerResponse = getHttpData.getData(sUrl);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off so that entity references
            // in the reply are not resolved from outside sources.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // getBytes uses the platform default charset, so the parser decodes the reply from
            // bytes in that encoding.
            ByteArrayInputStream bais = new ByteArrayInputStream(serwerResponse.getBytes());
            org.w3c.dom.Document doucment = dBuilder.parse(bais);
            // Only the first item_data element is read. If none exists the method returns null,
            // not the error map built in the catch block.
            NodeList nodes = doucment.getElementsByTagName("item_data");
            if (nodes.getLength() == 0) {
                log.error("Nie ma odpowiedniej zawartości");
                return null;
            }
            Map<String, String> result = new HashMap<String, String>();
            // Children of item_data include whitespace text nodes named "#text", and the name
            // filter below skips them. Any element whose name contains "text" is skipped too. For
            // example, <item_data><status>1</status></item_data> gives {status=1}.
            nodes = nodes.item(0).getChildNodes();
            Node node = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                node = nodes.item(i);
                if (node.getNodeName().indexOf("text") < 0) {
                    result.put(node.getNodeName(), node.getTextContent());
                }
            }            
            return result;

        } catch (Exception ex) {
            log.error("Błąd pobierania danych");
            log.error(ex.getMessage());
            // On any exception the caller gets a map whose four keys are all set to "error". Only
            // the message is logged here, not the stack trace.
            Map<String, String> result = new HashMap<String, String>();
            result.put("status", "error");
            result.put("code_brand", "error");
            result.put("descr", "error");
            result.put("code_ffp", "error");
            return result;
        }
    }

    /**
     * Metoda dodaje plik do systemu archiwum
     * @param sFilepath - sciezka do pliku
     * @param sFileName - nazwa pliku
     * @param description - opis pliku
     * @param sDocclassName - klasa dokumentu
     * @param username - użytkownik działający w sesji
     * @return fileId
     * @throws Exception
     */
    public static Long AddDocumentToArchive(String sFilepath, String sFileName, String description, String sDocclassName, String username) throws Exception {

        // The stream is opened before the try block, so a missing file throws
        // FileNotFoundException to the caller and the finally block only ever closes a stream that
        // was really opened.
        InputStream inputStream = new FileInputStream(new File(sFilepath));
        try {

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        DocumentService documentService = ServiceFactory.getDocumentService();

        // The document class is looked up by name and used only for its id in the definition.
        DocumentClass documentClass = documentClassService.getDocumentClass(sDocclassName);
        Map<Long, Object> idx = new HashMap<Long, Object>();
        idx.put(1L, "wartość tekstowa");
        idx.put(2L, 555);
        idx.put(3L, new Date());
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(documentClass.getId());
        definition.setFileName(sFileName);
        definition.setDescription(description);
        definition.setUserName(username);
        // The definition carries the open stream, and it is closed only after addDocument returns.
        definition.setInputStream(inputStream);
        WfDocument document = documentService.addDocument(definition);
        // This returns the id of the stored file object, not the id of the WfDocument.
        return document.getFile().getId();
        } finally {
            // The stream is closed on both the normal path and the exception path.
            inputStream.close();
        }
    }
}
