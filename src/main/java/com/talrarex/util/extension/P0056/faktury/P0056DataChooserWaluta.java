/*
 * Lists currency codes for a chooser, filtered by the typed query. For each match it adds an
 * exchange rate for the invoice issue date and the net amount converted with that rate. Codes come
 * from IScalaSystemIntegration, and rates and conversion come from P0056Tools. The filtered list
 * is then cut to the requested page, and getDataChooserResultSize reruns the whole search to count
 * it.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserWaluta
{
    /**
     * Ilosc wynikowych rekordow
     */
    private static int iloscWynikow;
    
    /**
     * Niestandardowy logger do zapisywania logow dla tego projektu
     */
    public static Logger log = Logger.getLogger(P0056DataChooserWaluta.class);

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        //pobranie parametru wpisanego przez u¿ytkownika w oknie
        String data_wystawienia_faktury, kwota_netto_w_walucie;
        data_wystawienia_faktury = mCriteria.get("data_wystawienia_faktury");
        // The amount is normalised to a dot decimal with no spaces before conversion, e.g. "1
        // 234,50" becomes "1234.50"; if the key is missing, this line throws NullPointerException.
        kwota_netto_w_walucie = mCriteria.get("kwota_netto_w_walucie").replace(" ", "").replace(",", ".");
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat df4 = new DecimalFormat("0.0000");
        
                
        String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query");
        wpisanaWartosc = wpisanaWartosc.toUpperCase();
        
        List<Map<String, String>> tempResults = IScalaSystemIntegration.getListCurrencyCode();
                
        for(Map<String, String> oneResult : tempResults)
        {
            String kod = oneResult.get("waluta");
            
            // Both sides are lower-cased, so the match ignores case and an empty query keeps every
            // code.
            if(kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
            {
                Double kurs = P0056Tools.getCurrencyRateFromNbp(kod, data_wystawienia_faktury);
                // The rate is shown with four decimals and a comma separator, e.g. 4.3215 becomes
                // "4,3215"; the new entries are put into the maps returned by getListCurrencyCode.
                oneResult.put("kurs_waluty", df4.format(kurs).replace(".", ","));
                
                Double kwota_w_pln = P0056Tools.calculateCurrencyValue(kwota_netto_w_walucie, kurs);
                oneResult.put("kwota_netto_w_pln", df.format(kwota_w_pln).replace(".", ","));
                
                //wstawienie rekordu do koncowego wyniku funkcji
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

        // Example: 7 results, start 5, limit 5 give end 10, clipped to 7, so 2 rows; a start past
        // the count gives none.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
