/*
 * Lists tags with descriptions from the virtual table tab_znaczniki for a chooser, keeping rows
 * whose tag or description contains the typed query. Both columns must exist, or the list stays
 * empty. Rows with an empty tag or description are skipped, and a row that fails to read is logged
 * and passed over. The matches are cut to the requested page, and getDataChooserResultSize reruns
 * the search to count them.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserZnacznik
{
    private static int iloscWynikow;
    
    public static Logger log = Logger.getLogger(P0056DataChooserZnacznik.class);

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        //pobranie parametru wpisanego przez u¿ytkownika w oknie
        String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query");
        // The query is lower-cased once here and each row's values are lower-cased below, so the
        // match ignores case; an empty query keeps every row.
        wpisanaWartosc = wpisanaWartosc.toLowerCase();
              
        if(VColumn.exists("tab_znaczniki", "kol_znacznik") && VColumn.exists("tab_znaczniki", "kol_opis"))
        {
            //odczytanie rekordów z tabeli wirtualnej
            ArrayList<Record> alRec = VRecord.getRecords("tab_znaczniki");
            //uruchomienie pêtli odczytuj¹cej kolejne rekordy
            for(int i=0; i<alRec.size(); i++)
            {
                // Each row has its own try, so a value that is not a String fails only that row
                // with ClassCastException and the loop goes on.
                try
                {
                    Record rec = alRec.get(i);
                
                    //odczytanie wartoœci wybranych kolumn
                    String name = (String)rec.getValue("kol_znacznik");
                    String desc = (String)rec.getValue("kol_opis");
                    
                    if(name != null && name.compareTo("") != 0 && desc != null && desc.compareTo("") != 0)
                    {
                        if(name.toLowerCase().contains(wpisanaWartosc) || desc.toLowerCase().contains(wpisanaWartosc))
                        {
                            //tworzenie rekordu wyœwietlanego w datachooserze
                            Map<String, String> oneResult = new HashMap<String, String>();
                                                
                            oneResult.put("znacznik", name);
                            oneResult.put("opis", desc);
                                
                            //wstawienie rekordu do koñcowego wyniku funkcji
                            results.add(oneResult);
                        }
                    }
                }
                catch(Exception e)
                {
                    log.error("B\u0142\u0105d podczas odczytywania warto\u015bci konfiguracyjnych.");
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Static, so it holds the size of the latest search made through any instance.
        iloscWynikow = results.size();
        
        //utworzenie wynikowej listy ograniczonej do wybranego przedzia³u
        int nEndItem = nStartItem + nLimit;
        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }

        // Example: 30 results, start 20, limit 20 give end 40, clipped to 30, so 10 rows; a start
        // above the count gives no rows.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        // Counting builds the full list, reading the table again, with start 0 and no limit.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
