package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser listing every non-empty media type from tab_typy_mediow, in table order.
 */
public class P0056DataChooserTypMediow
{
    /**
     * Static, so it holds the size of the latest search made through any instance.
     */
    private static int iloscWynikow;
    
    public static Logger log = Logger.getLogger(P0056DataChooserTypMediow.class);

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
          
        // Without this column the list stays empty.
        if(VColumn.exists("tab_typy_mediow", "kol_typ_mediow"))
        {
            //odczytanie rekordów z tabeli wirtualnej
            ArrayList<Record> alRec = VRecord.getRecords("tab_typy_mediow");
            //uruchomienie pêtli odczytuj¹cej kolejne rekordy
            for(int i=0; i<alRec.size(); i++)
            {
                // A failed cast on one record is logged and only that record is skipped.
                try
                {
                    Record rec = alRec.get(i);
                
                    //odczytanie wartoœci wybranych kolumn
                    String value = (String)rec.getValue("kol_typ_mediow");
                    
                    // The typed query is not read here; every non-empty value is listed.
                    if(value != null && value.compareTo("") != 0)
                    {
                        //tworzenie rekordu wyœwietlanego w datachooserze
                        Map<String, String> oneResult = new HashMap<String, String>();
                                            
                        oneResult.put("typ_mediow", value);
                            
                        //wstawienie rekordu do koñcowego wyniku funkcji
                        results.add(oneResult);
                    }
                }
                catch(Exception e)
                {
                    log.error("B\u0142\u0105d podczas odczytywania warto\u015bci konfiguracyjnych.");
                    log.error(e.getMessage(), e);
                }
            }
        }

        iloscWynikow = results.size();
        
        //utworzenie wynikowej listy ograniczonej do wybranego przedzia³u
        int nEndItem = nStartItem + nLimit;
        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }

        // Example: 12 results, start 10, limit 10 give end 20, clipped to 12, so 2 records. A
        // start above the count gives no rows.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
