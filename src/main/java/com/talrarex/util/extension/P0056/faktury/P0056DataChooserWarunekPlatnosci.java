/*
 * Lists payment terms for a chooser, keeping those whose code or description contains the typed
 * query. Into each match it puts a payment due date, computed from the invoice issue date and the
 * term code. Terms come from IScalaSystemIntegration and the date from
 * P0056Tools.addPaymentTermToDate. The matches are cut to the requested page, and
 * getDataChooserResultSize reruns the search to count them.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserWarunekPlatnosci
{
    /**
     * Ilosc wynikowych rekordow
     */
    private static int iloscWynikow;
    
    /**
     * Niestandardowy logger do zapisywania logow dla tego projektu
     */
    public static Logger log = Logger.getLogger(P0056DataChooserWarunekPlatnosci.class);

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        //pobranie parametru wpisanego przez u¿ytkownika w oknie
        String data_wystawienia_faktury = mCriteria.get("data_wystawienia_faktury");
        
        String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query");
        wpisanaWartosc = wpisanaWartosc.toUpperCase();
        
        List<Map<String, String>> tempResults = IScalaSystemIntegration.getListPaymentCode();
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
                
        for(Map<String, String> oneResult: tempResults)
        {
            String kod = oneResult.get("warunek_platnosci");
            String opis = oneResult.get("warunek_platnosci_opis");
            
            // Both sides are lower-cased, so matching ignores case, and an empty query keeps every
            // term.
            if(kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()) || opis.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
            {                  
                // The due date is computed only for terms that pass the filter, so a narrower
                // query makes fewer P0056Tools calls.
                String stermin_platnosci = P0056Tools.addPaymentTermToDate(data_wystawienia_faktury, oneResult.get("warunek_platnosci"));                
                oneResult.put("termin_platnosci", stermin_platnosci);                
                
                results.add(oneResult);
            }
        }
                        
        // Static count of the latest search made through any instance.
        iloscWynikow = results.size();
        
        //utworzenie wynikowej listy ograniczonej do wybranego przedzia³u
        int nEndItem = nStartItem + nLimit;
        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }

        // Example: 3 results, start 0, limit 10 give end 10, clipped to 3, so all 3 rows; a start
        // of 4 would give none.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
