/*
 * Serves an AJAX request for the special VAT codes kept in column kol_kod_vat of the virtual table
 * tab_kody_vat. Non-empty values are joined with semicolons into one XML item named answer. When
 * the column does not exist, the answer is sent empty.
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

public class P0056GetSpecialVatCodes extends HttpServlet {
    public static Logger log = Logger.getLogger(P0056GetSpecialVatCodes.class);

    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter out = null;
        AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
        try {
            String answer = "";

            if (VColumn.exists("tab_kody_vat", "kol_kod_vat")) {
                //	pobranie rekordów
                ArrayList<Record> alRec = VRecord.getRecords("tab_kody_vat");
                for (int i = 0; i < alRec.size(); i++) {
                    Record rec;
                    // A failure on one record is logged and that record is skipped, so the other
                    // codes still reach the answer.
                    try {
                        rec = alRec.get(i);
                        String value = (String) rec.getValue("kol_kod_vat");
                        // Null and empty values are left out, so no empty entry appears between
                        // semicolons; for example, the values A, null, empty and B give A;B.
                        if (value != null && value.compareTo("") != 0) {
                            // Only the first kept value is added without a separator.
                            if (answer.compareTo("") == 0) {
                                answer = value;
                            } else {
                                answer = answer.concat(";").concat(value);
                            }
                        }

                    } catch (Exception e) {
                        log.error("Błąd podczas odczytywania wartości z tabeli zewnętrznej systemu.");
                        log.error(e.getMessage(), e);
                    }

                }
            }
            ajaxXmlBuilder.addItem("answer", answer);

            //	schemat XML
            response.setContentType("text/xml");
            out = response.getWriter();
            String sAjaxResponse = ajaxXmlBuilder.toString();
            out.print(sAjaxResponse);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only the status is set here, with no error body; on a response that is already
            // committed it has no effect.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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
