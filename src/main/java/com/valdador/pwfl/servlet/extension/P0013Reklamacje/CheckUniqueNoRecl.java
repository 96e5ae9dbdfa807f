/*
 * Answers whether a complaint number is already used by another process of the same brand. The
 * request's param JSON gives processId, numerReklamacji and marka. A native SQL query over
 * pm_idx_proces_reklamacji looks for rows with that number and brand whose processid differs. The
 * reply is a JSON string holding either the first such identyfikator or OK; any failure yields
 * HTTP 500, and the Hibernate session is closed on every path.
 */
package com.valdador.pwfl.servlet.extension.P0013Reklamacje;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;

public class CheckUniqueNoRecl extends HttpServlet {

    public static Logger log = Logger.getLogger(CheckUniqueNoRecl.class);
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
        Session session = null;
        String jSon = request.getParameter("param");
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The param value must be a JSON object; a missing or malformed value, or a field that
            // is not a string, throws and ends in the 500 reply below.
            Map<String, Object> userData = mapper.readValue(jSon, Map.class);
            String processId = (String) userData.get("processId");
            String numerReklamacji = (String) userData.get("numerReklamacji");
            String marka = (String) userData.get("marka");

            
            session = HibernateUtil.getSessionFactory().openSession();
            
            // All three tests use LIKE, so % or _ inside the supplied values act as wildcards
            // rather than literal characters; processid not like ? leaves out the caller's own
            // process.
            String sQuery = "Select distinct identyfikator from pm_idx_proces_reklamacji where numer_reklamacji like ? and processid not like ? and marka like ?";
            
            Query query = session.createSQLQuery(sQuery);
            query.setParameter(1, numerReklamacji);
            query.setParameter(2, processId);
            query.setParameter(3, marka);
            // Each row becomes a map keyed by column alias, which is why the identifier is read
            // below with the key identyfikator.
            query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> lQueryResult = query.list();
            String sResponse = "";
            // Only the first row matters: rows for X and then Y reply with X, and no rows reply
            // with OK.
            if (lQueryResult != null && lQueryResult.size() > 0) {
                sResponse =  (String)lQueryResult.get(0).get("identyfikator");
            } else {
                sResponse = "OK";
            }
            
            Gson gson = new Gson();
            // Gson renders the plain String as a quoted JSON string, so OK is sent as "OK" with
            // the quotes.
            String resultJSon = gson.toJson(sResponse);
            log.debug(resultJSon);
            PrintWriter out = response.getWriter();
            out.print(resultJSon);
        } catch (Exception ex) {
            log.error("Błąd pobierania danych");
            log.error(ex.getMessage());
            // sendError cannot be used once output has been committed, so the status is set only
            // if nothing has been flushed yet.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        } finally {
            if (session != null && session.isOpen()) {
                    session.close();
                }
        } 
    }

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

}
