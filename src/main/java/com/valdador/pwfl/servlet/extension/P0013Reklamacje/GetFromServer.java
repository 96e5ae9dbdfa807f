/*
 * Looks up item data on an external HTTP service and returns it as a flat JSON object. The param
 * JSON supplies kodFpp and kodKlient, which become URL-encoded query parameters on the itmq
 * endpoint of the server named by the docserver.url system property. The XML reply is parsed with
 * external entities and external DTD loading switched off. The child elements of its first
 * item_data element are copied into a name-to-text map. Any failure, and a reply without
 * item_data, produces the plain text Błąd instead of JSON.
 */
package com.valdador.pwfl.servlet.extension.P0013Reklamacje;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.talrarex.util.extension.P0013Reklamacje.GetHttpData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetFromServer extends HttpServlet {

    public static Logger log = Logger.getLogger(GetFromServer.class);
    private static final long serialVersionUID = 235322242L;

    /**
     * Destruction of the servlet. <br>
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        log.debug("Pobieranie danych z serwera klienta");
            String jSon = request.getParameter("param");
            
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> userData = mapper.readValue(jSon, Map.class);
                String kodFpp = (String) userData.get("kodFpp");
                String kodKlient = (String) userData.get("kodKlient");
                
                String sUrl = System.getProperty("docserver.url", "http://localhost:8022") + "/cgi-bin/cgi-call/itmq?";
                // With both codes present the query is ffp_item=...&brand_item=...; with only one
                // present it carries just that parameter, so kodFpp "A B" with an empty kodKlient
                // gives ffp_item=A+B. With neither code, sUrl becomes null and is passed on as it
                // is.
                if (kodFpp != null && kodKlient != null && !kodFpp.isEmpty() && !kodKlient.isEmpty()) {
                    sUrl += "ffp_item="+URLEncoder.encode(kodFpp, "UTF-8")+"&brand_item="+URLEncoder.encode(kodKlient, "UTF-8");
                } else if (kodFpp != null && !kodFpp.isEmpty()) {
                	sUrl += "ffp_item="+URLEncoder.encode(kodFpp, "UTF-8");		
                } else if (kodKlient != null && !kodKlient.isEmpty()) {
                	sUrl += "brand_item="+URLEncoder.encode(kodKlient, "UTF-8");	
                } else {
                	sUrl = null;
                }
                
                log.debug("Wygenerowano url: " + sUrl);
                
                GetHttpData getHttpData = new GetHttpData();
                String serwerResponse = getHttpData.getData(sUrl);
                
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // These features stop the parser from resolving external general and parameter
                // entities and from fetching an external DTD named in the reply.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                ByteArrayInputStream bais = new ByteArrayInputStream(serwerResponse.getBytes());
                Document doucment = dBuilder.parse(bais);
                String resultJSon = null;
                // Only the first item_data element is read; any further ones are ignored.
                NodeList nodes = doucment.getElementsByTagName("item_data");
                if (nodes.getLength() == 0) {
                    log.error("Nie ma odpowiedniej zawartości");
                    resultJSon = "Błąd";
                } else {
                    Map<String, String> result = new HashMap<String, String>();
                    nodes = nodes.item(0).getChildNodes();
                    Node node = null;
                    for (int i = 0; i < nodes.getLength(); i++) {
                        node = nodes.item(i);
                        // Child nodes whose name contains text are skipped. This drops the #text
                        // whitespace nodes between elements, and also any element whose name
                        // contains text. Each remaining child adds its name and full text content,
                        // and a repeated name keeps the last value. For example,
                        // <item_data><code>7</code><desc>x</desc></item_data> yields
                        // {"code":"7","desc":"x"}.
                        if (node.getNodeName().indexOf("text") < 0) {
                        result.put(node.getNodeName(), node.getTextContent());
                        }
                    }
                    Gson gson = new Gson();
                    resultJSon = gson.toJson(result);
                }               
                
                // The charset is set before getWriter, because the writer's encoding is fixed when
                // it is obtained.
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(resultJSon);
                log.debug(serwerResponse);
               
            } catch (Exception ex) {
                log.error("Błąd pobierania danych");
                log.error(ex.getMessage());
                // The error reply is plain text, so callers must tell it apart from a JSON object;
                // the same word is used when item_data is missing.
                response.setCharacterEncoding("UTF-8");
                response.getWriter().print("Błąd");
                return;
            }
    }

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

}
