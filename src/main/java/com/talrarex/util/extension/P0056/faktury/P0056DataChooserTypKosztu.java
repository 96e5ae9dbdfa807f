package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser listing cost types from tab_typy_kosztow that contain the typed text, ordered by
 * kol_kolejnosc.
 */
public class P0056DataChooserTypKosztu
{
    /**
     * Static, so it holds the count from the latest search made through any instance.
     */
    private static int iloscWynikow;
    
    public static Logger log = Logger.getLogger(P0056DataChooserTypKosztu.class);

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        //pobranie parametru wpisanego przez u¿ytkownika w oknie
        String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query");
        wartoscWpisana = wartoscWpisana.toUpperCase();
                
        //wpisanie wyników funkcji do tablicy
        ArrayList<String> alIds = new ArrayList<String>();
        ArrayList<String> alNames = new ArrayList<String>();
        // alIds, alNames and alIdToSort are filled together, so one index refers to the same
        // record in all three.
        ArrayList<Integer> alIdToSort = new ArrayList<Integer>();
        
          
        // If any of the four columns is missing, no records are read and an empty list is
        // returned.
        if(VColumn.exists("tab_typy_kosztow", "kol_typ_kosztu") && VColumn.exists("tab_typy_kosztow", "kol_dzialy") && 
                VColumn.exists("tab_typy_kosztow", "kol_id_typu_kosztu") && VColumn.exists("tab_typy_kosztow", "kol_kolejnosc"))
        {
            //odczytanie rekordów z tabeli wirtualnej
            ArrayList<Record> alRec = VRecord.getRecords("tab_typy_kosztow");
            //uruchomienie pêtli odczytuj¹cej kolejne rekordy
            for(int i=0; i<alRec.size(); i++)
            {
                // A record whose value has another type fails its cast, is logged and skipped; the
                // loop goes on with the next record.
                try
                {
                    Record rec = alRec.get(i);
                
                    //odczytanie wartoœci wybranych kolumn
                    String value = (String)rec.getValue("kol_typ_kosztu");
                    Integer id = (Integer)rec.getValue("kol_id_typu_kosztu");  
                    Integer kolejnosc = (Integer)rec.getValue("kol_kolejnosc");
                    
                    // Records with a blank name, no id or no order are left out. An empty query
                    // matches every other record, since contains("") is true.
                    if(value != null && value.compareTo("") != 0 && id != null && kolejnosc != null)
                    {
                        if(value.toLowerCase().contains(wartoscWpisana.toLowerCase()))
                        {
                            //dodanie wartoœci do tablicy globalnej
                            alIds.add(String.valueOf(id));
                            alNames.add(value); 
                            alIdToSort.add(kolejnosc);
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
        
        Integer aIds[] = new Integer[alIdToSort.size()];
        aIds = alIdToSort.toArray(aIds);
        // A null comparator sorts by natural Integer order, ascending.
        Arrays.sort(aIds, null);        
        
        for(int v=0; v<aIds.length; v++)
        {
            //tworzenie rekordu wyœwietlanego w datachooserze
            Map<String, String> oneRecord = new HashMap<String, String>();
            // indexOf finds the first entry with this order value; marking it -1 below makes the
            // next equal value find the following entry. Example: orders [3, 1, 3] sort to [1, 3,
            // 3] and yield records 1, 0, 2.
            int pozycja = alIdToSort.indexOf(aIds[v]);                
            oneRecord.put("typ_kosztu", alNames.get(pozycja));
            oneRecord.put("id_typu_kosztu", alIds.get(pozycja)); 
            alIdToSort.set(pozycja, -1);
            //wstawienie rekordu do koñcowego wyniku funkcji
            results.add(oneRecord);
        }

        iloscWynikow = results.size();
        
        //utworzenie wynikowej listy ograniczonej do wybranego przedzia³u
        int nEndItem = nStartItem + nLimit;
        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }

        // The page is a view of results; a start past the result count gives no rows.
        // Example: 25 results, start 20, limit 10 give end 30, clipped to 25, so 5 records.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
