/*
 * Serves lookup rows for the data-chooser fields of the start form. The pole custom key selects a
 * named SQL template stored for zlom_fak, its placeholders are filled with criteria values whose
 * apostrophes are doubled, and the text is executed over an IntegrationIFS connection that the
 * finally block releases. The * wildcard in user input is turned into SQL %, and missing or empty
 * filters mostly default to %. SQL and driver-loading errors are logged and give back the rows
 * collected so far, normally an empty list.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Klasa 'DATA_CHOOSER_Formularz' dostarcza dane do datachoser'ow umieszczonych
 * do formularzu startowego zlomowanie faktur
 */
public class DATA_CHOOSER_Formularz implements DataChooser {

    public static Logger log = Logger.getLogger(DATA_CHOOSER_Formularz.class); // tworzy log do ktorego zapisywane beda bledy
    
    // podwaja apostrofy w wartosciach wstawianych do zapytania SQL
    private static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        Connection connection = null;

        try {

            // Pobranie parametrów z pol datachoserow znajdujacych sie na formularzu startowym
            String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
            // For example a typed key ABC* becomes ABC%, and a missing or empty key becomes % so
            // the template matches everything.
            if (queryKey != null) {
                queryKey = queryKey.replace("*", "%");
            } else {
                queryKey = "%";
            }
            if (queryKey.equals("")) {
                queryKey = "%";
            }
            
            String spolka = mCriteria.get("spolka");
            
            // An empty company becomes %, but a missing one stays null and the @spolka@
            // placeholder is then left in the query unreplaced.
            if (spolka != null) {
                if (spolka.equals("")) {
                    spolka = "%";
                }
            }
           

            // zakres pobieranych rekordow
            int startItem = nStartItem;
            // Plain int sum: getDataChooserResultSize passes 0 and Integer.MAX_VALUE so it stays
            // at MAX_VALUE, while any positive start with that limit would wrap to a negative end.
            int nEndItem = nStartItem + nLimit;

            String query = "";

            // pole formularza, dla ktorego pobierane sa dane
            String pole = mCustomKeys.get("pole");
            try {
                // A request without a pole key makes compareTo throw NullPointerException, which
                // neither catch clause handles.
                if (pole.compareTo("dostawca") == 0) {
                    String name = mCriteria.get("NAME");
                    if (name == null) {
                        name = "%";
                    } else {
                        name = name.replace("*", "%");
                    }

                    String supplier_id = mCriteria.get("SUPPLIER_ID");
                    if (supplier_id == null) {
                        supplier_id = "%";
                    } else {
                        supplier_id = supplier_id.replace("*", "%");
                    }

                    String vat_no = mCriteria.get("VAT_NO");
                    if (vat_no == null) {
                        vat_no = "%";
                    } else {
                        vat_no = vat_no.replace("*", "%");
                    }

                    // The supplier lookup refuses to run unfiltered: when name, supplier id and
                    // VAT number are all empty or a bare %, an empty list is returned before any
                    // connection is opened.
                    if ((name.equals("") || name.equals("%")) && (supplier_id.equals("") || supplier_id.equals("%")) && (vat_no.equals("") || vat_no.equals("%"))) {
                        return results;
                    }

                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, dostawca");

                    query = query.replace("@name@", escapeSql(name)).replace("@supplier_id@", escapeSql(supplier_id)).replace("@vat_no@", escapeSql(vat_no));

                }

                if (pole.compareTo("pracownicy") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, pracownicy");
                }

                if (pole.compareTo("waluta") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, waluta");
                }

                if (pole.compareTo("spolka") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, spolka");
                }

                if (pole.compareTo("metoda_platnosci") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, metoda_platnosci");
                }

                if (pole.compareTo("id_faktury") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, id_faktury");
                }

                if (pole.compareTo("warunek_platnosci") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, warunek_platnosci");
                }
                if (pole.compareTo("warunek_platnosci") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, warunek_platnosci");
                }
                if (pole.compareTo("nr_ref_fak") == 0) {
                    query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, nr referencyjny faktury");
                    // Without a dostawca criterion the @dostawca@ placeholder stays in the query
                    // text.
                    String dostawca = mCriteria.get("dostawca");
                    if (dostawca != null) {
                        query = query.replace("@dostawca@", escapeSql(dostawca));
                    }

                }

                // The shared placeholders are filled after the field-specific ones, so any
                // template may use @startItem@, @nEndItem@ and @klucz@.
                query = query.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeSql(queryKey));

                if (spolka != null) {
                    query = query.replace("@spolka@", escapeSql(spolka));
                }

                connection = IntegrationIFS.getConnection();
                log.debug("Query:" + query);
                results = IntegrationIFS.executeQuery(connection, query);
                log.debug("OdpCount:" + results.size());

                // The blank employee row is added after the query, so it lies outside the paged
                // range, can make the list one row longer than requested, and also counts toward
                // getDataChooserResultSize.
                if (pole.compareTo("pracownicy") == 0) {
                    Map<String, String> blankRec = new HashMap<String, String>();
                    blankRec.put("PERSON_ID", "");
                    blankRec.put("FNAME", "PUSTA ");
                    blankRec.put("LNAME", "WARTOŚĆ");
                    results.add(0, blankRec);
                }
            } finally {
                // Runs on every exit, including the early return for an unfiltered supplier
                // search, where the connection is still null.
                IntegrationIFS.disconnect(connection);
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            log.error(ex.getMessage(), ex);
        }

        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResultSize() ********************");
        // Counts by fetching all rows from index 0 with an unbounded limit.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }

}
