/*
 * Supplies a paged, filterable list of acceptance paths for one company to a data chooser. Rows
 * come from a virtual table whose name is built from the symbol_spolki criterion and are mapped
 * and filtered by the typed query text, then cut to the requested page. The unpaged count is kept
 * in the static size field, and getDataChooserResultSize gets its count by requesting every row.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class AcceptancePath_Department implements DataChooser
{

    public static Logger log= Logger.getLogger(SupplierNip.class);
    /**
     * The placeholder is replaced with the symbol_spolki criterion; for example, symbol 01 gives
     * pf_sciezki_akceptacji_01.
     */
    public static final String ACCEPTANCE_PATH_VTABLE= "pf_sciezki_akceptacji_<symbol_spolki>";
    public static final String[] VCOLUMNS= new String[] { "sciezka_akceptacjidzial", "opis", "rejestrujacy",
    		"dyspozytor", "osoba_merytoryczna_login", "akceptujacy_1_stopnia", "akceptujacy_2_stopnia", "akceptujacy_3_stopnia",
    		"akceptujacy_podatkowo", "akceptujacy_do_ksiegowania" };
    /**
     * Static, so it is shared by every instance and overwritten by each call.
     */
    public static  int size= 0;

    @SuppressWarnings("rawtypes")
    @Override
    public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
            Map<String, String> criteria, Map<String, String> customKeys)
    {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results= new ArrayList<Map<String, String>>();

        try
        {
            String filter= criteria.get("GetDataChooserContentServlet_parameter_query");
            String companySymbol= criteria.get("symbol_spolki");

            String vTable= ACCEPTANCE_PATH_VTABLE.replace("<symbol_spolki>", companySymbol);

            if(ClientUtils.checkIfVTableAndVColumnsExists(vTable, VCOLUMNS))
            {
                List<Record> records= VRecord.getRecords(vTable);
                results= ClientUtils
                        .mapVTableRecordsToDataChooserResults(records, VCOLUMNS, VCOLUMNS, filter, new String[] { VCOLUMNS[0] });
            }
            else
            {
                log.debug("Brak tabeli: " + vTable + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() +".");
            }
            size= results.size();
            // Page bounds: with 25 rows, startItem 20 and limit 10 give rows 20 to 24, while
            // startItem 30 is clamped to 25 and yields an empty page. From
            // getDataChooserResultSize, startItem is 0, so the sum stays Integer.MAX_VALUE.
            int endItem= startItem + limit;
            if (endItem >= results.size())
                endItem= results.size();
            if (startItem > endItem)
                startItem= endItem;

            results= results.subList(startItem, endItem);
            
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return results;

    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }

}
