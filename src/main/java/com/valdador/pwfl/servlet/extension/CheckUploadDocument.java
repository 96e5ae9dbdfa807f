/*
 * Answers an AJAX POST with a small XML reply that says whether the documents of a workflow
 * process may be accepted. doPost looks up the documents of the processId request parameter. The
 * reply item is "blad" when any document's current version is in STATE_EDIT or the lookup fails,
 * otherwise "akceptacja".
 */
package com.valdador.pwfl.servlet.extension;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CheckUploadDocument extends HttpServlet {

    private static final long serialVersionUID = 6959843223211499981L;

    public static Logger log = Logger.getLogger(CheckUploadDocument.class);

    public void destroy() {
        super.destroy();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET is not handled here; it falls through to HttpServlet's default, which answers with a
        // method-not-allowed error.
        super.doGet(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        PrintWriter printWriter = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
        // Starts as the accepting answer, so an empty document list leaves it unchanged.
        String akcja = "akceptacja";
        String processId = req.getParameter("processId");

        try {
            // Content type and encoding are set before getWriter so that the writer encodes the
            // reply as UTF-8.
            resp.setContentType("text/xml");
            resp.setCharacterEncoding("UTF-8");

            printWriter = resp.getWriter();
            ajaxXmlBuilder = new AjaxXmlBuilder();

            List<WfDocument> wfDocuments = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId,new String[0]);
            for (WfDocument document : wfDocuments) {
                String state = document.getVersion().getState();
                // One document still being edited is enough to refuse; later documents cannot turn
                // the answer back.
                if (state.compareTo("STATE_EDIT") == 0) {
                	akcja = "blad";
                }
            }

        } catch (Exception e) {
            // Any failure, such as a document without a version or state, is logged and reported
            // as a refusal.
            log.error(e.getMessage(), e);
            akcja = "blad";
        } finally {

            // The item name and value are both the answer word, so the client reads the same
            // string from either.
            ajaxXmlBuilder.addItem(akcja, akcja);
            String sAjaxResponse = "";
            if (ajaxXmlBuilder != null) {
                sAjaxResponse = ajaxXmlBuilder.toString();
            }

            if (printWriter != null) {
                printWriter.print(sAjaxResponse);
                printWriter.close();
            }
        }

    }

}
