/*
 * Serves an AJAX request for every row of the virtual table tab_konta_mapowania, each row giving
 * an account, a media type and a unit. The servlet first checks that all three columns exist. It
 * then flattens each record to account@type@unit and joins the records with semicolons into one
 * XML item named answer. If any of the columns is missing, the answer is sent empty instead of
 * failing.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056GetAccountsMappingsForMedia extends HttpServlet {
    public static Logger log = Logger.getLogger(P0056GetAccountsMappingsForMedia.class);


    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        String answer = "";

        PrintWriter out = null;
        AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

        try {
            if (VColumn.exists("tab_konta_mapowania", "kol_konto") && VColumn.exists("tab_konta_mapowania", "kol_typ_mediow") && VColumn.exists("tab_konta_mapowania", "kol_jednostka")) {
                //	pobranie rekordów
                ArrayList<Record> alRec = VRecord.getRecords("tab_konta_mapowania");
                for (int i = 0; i < alRec.size(); i++) {
                    Record rec;
                    // A failure on one record is logged, and only that record is dropped; the loop
                    // goes on with the next one.
                    try {
                        rec = alRec.get(i);
                        String konto = (String) rec.getValue("kol_konto");
                        String typ = (String) rec.getValue("kol_typ_mediow");
                        String jednostka = (String) rec.getValue("kol_jednostka");

                        // Null values become empty strings, so every record still yields exactly
                        // three fields; for example, account 501 with no media type and unit X
                        // gives 501@@X.
                        if (konto == null) {
                            konto = "";
                        }
                        if (typ == null) {
                            typ = "";
                        }
                        if (jednostka == null) {
                            jednostka = "";
                        }
                        String linia = konto.concat("@").concat(typ).concat("@").concat(jednostka);
                        // Each line holds at least two @ signs and so is never empty, which makes
                        // this test true only for the first record; no record is lost from the
                        // list.
                        if (answer.compareTo("") == 0) {
                            answer = linia;
                        } else {
                            answer = answer.concat(";").concat(linia);
                        }
                    } catch (Exception e) {
                        log.error("Błąd podczas odczytywania wartości z tabeli zewnętrznej systemu.");
                        log.error(e.getMessage(), e);
                    }

                }
            }
            ajaxXmlBuilder.addItem("answer", answer);

            //schemat XML
            response.setContentType("text/xml");
            out = response.getWriter();
            String sAjaxResponse = ajaxXmlBuilder.toString();
            out.print(sAjaxResponse);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // An error page can be sent only while nothing has been flushed; once the response is
            // committed, the failure is just logged.
            if (!response.isCommitted()) {
                try {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {
                    log.error(ioe.getMessage(), ioe);
                }
            }
        }
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    public void init() throws ServletException {
    }
}
