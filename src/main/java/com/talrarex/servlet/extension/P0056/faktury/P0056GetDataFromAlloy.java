/*
 * Serves an asset list from the Alloy integration for a range given by a start number and an end
 * number. The rows are put in a JsonStore and turned into JSON text by GsonCustomUtils. That text
 * is wrapped in an object with success set to true and the text under data.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.AlloySystemIntegration;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class P0056GetDataFromAlloy extends HttpServlet {
    public static Logger log = Logger.getLogger(P0056GetDataFromAlloy.class);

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

        List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>();
        JSONObject jsObj = new JSONObject();

        String nr_poczatkowy = request.getParameter("numer_poczatkowy");
        String nr_koncowy = request.getParameter("numer_koncowy");

        // Both range parameters are passed on exactly as received, including null when a parameter
        // is absent.
        List<Map<String, String>> listOfRows = AlloySystemIntegration.getListAssets(nr_poczatkowy, nr_koncowy);
        for (Map<String, String> row : listOfRows) {
            jsonRecords.add(row);
        }

        JsonStore jsonStore = new JsonStore();
        jsonStore.setRecords(jsonRecords);

        GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
        String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

        try {
            jsObj.put("success", true);
            // Because sJsonData is a String, data holds the store as a quoted JSON string, so the
            // client has to parse it a second time.
            jsObj.put("data", sJsonData);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
        }
        // schemat zwrocony do Javascript
        response.setContentType("text/html");
        out = response.getWriter();
        out.print(jsObj.toString());
    }
}
