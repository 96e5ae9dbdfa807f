package com.valdador.pwfl.servlet.extension.P0013Reklamacje;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.extension.P0013Reklamacje.GenerateAttachFromJasper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GenerateJasperRecord extends HttpServlet {

    public static Logger log = Logger.getLogger(GenerateJasperRecord.class);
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
        log.debug("Sprawdzanie unikalności ");
        String jSon = request.getParameter("param");
        String resultJSon = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            String sNumerReklamacji = (String) userData.get("numerReklamacji");
            String sMarka = (String) userData.get("marka");
            
            GenerateAttachFromJasper generateAttachFromJasper = new GenerateAttachFromJasper();
            
            String sTempPath = generateAttachFromJasper.getDocumentPath("modelPath" + sMarka, sNumerReklamacji, sNumerReklamacji + System.currentTimeMillis());
            log.debug("Ścieżka do załącznika to: " + sTempPath);
            new File(sTempPath); 
            
            // zwracany identyfikator pliku jest zawsze 0
            int fileId = 0;
            String sResponse = String.valueOf(fileId);
            ObjectMapper mapperOut = new ObjectMapper();
            resultJSon = mapperOut.writeValueAsString(sResponse);
            log.debug(resultJSon);          
        } catch (Exception ex) {
            log.error("Błąd pobierania danych");
            log.error(ex.getMessage());
            resultJSon = "Nie powiodło się generowanie dokumentu";
            
            return;
        } finally {
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(resultJSon);
        }
    }

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

}
