/*
 * Serves an AJAX request for the financial accounts of one year together with their dimension
 * flags. The year is cut from the invoice date parameter, and the account rows come from
 * IScalaSystemIntegration. Each row is flattened into one text entry, and all entries go back as a
 * single XML item named answer for the caller to split.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056GetAccountsDimensions extends HttpServlet {

    public static Logger log = Logger.getLogger(P0056GetAccountsDimensions.class);


    private static final long serialVersionUID = 1L;

    public void destroy() {
    }

    public void init() throws ServletException {
        super.init();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.trace("************************* P0044LoadDataFromXlsx ****************************");

        PrintWriter out = null;
        String data_wystawienia = request.getParameter("data_wystawienia_faktury");
        // The parameter must begin with the four-digit year, because only its first four
        // characters are passed on to the account lookup.
        String year = data_wystawienia.substring(0, 4);

        AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

        List<Map<String, String>> listOfRows = IScalaSystemIntegration.getListAccountsFin(year);
        String dane = "";
        for (Map<String, String> row : listOfRows) {
            String daneKonta = "";
            String konto_fin = row.get("numer");
            // one character a dimension; since Java 8 split("") gives no leading empty string
            String[] dimensions = row.get("wymiary").split("");

            // An entry has the form number@d1@d2@d3@d4, so each wymiary value needs at least four
            // characters; for example, numer 400 with wymiary ABCD gives 400@A@B@C@D.
            daneKonta = konto_fin + "@" + dimensions[0] + "@" + dimensions[1] + "@" + dimensions[2] + "@" + dimensions[3];
            // Entries are joined with semicolons, and none comes before the first entry; an empty
            // row list leaves the answer empty.
            if (dane.compareTo("") == 0) {
                dane = daneKonta;
            } else {
                dane = dane.concat(";").concat(daneKonta);
            }
        }
        ajaxXmlBuilder.addItem("answer", dane);

        //schemat XML
        response.setContentType("text/xml");
        out = response.getWriter();
        String sAjaxResponse = ajaxXmlBuilder.toString();
        out.print(sAjaxResponse);
    }
}
