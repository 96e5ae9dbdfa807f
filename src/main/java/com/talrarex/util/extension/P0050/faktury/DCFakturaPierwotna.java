/*
 * Data chooser backed by ExecuteQueryDataChooser. It first fills each window criterion missing
 * from mCriteria with an empty string, so the configured query always receives every key in
 * arrayWindowIdsCriteria. It passes the caller's sort property and direction through unchanged.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCFakturaPierwotna implements DataChooser {

    /**
     * Static total from the last result call, shared by all instances.
     */
    public static int size;
    /**
     * Criterion keys set to an empty string when absent; present values, even empty ones, are left
     * as they are.
     */
    public static String[] arrayWindowIdsCriteria = new String[]{"nr_faktury_win","data_rejestracji_win","nr_barcode_win","rodzaj_faktury_win","nazwa_win","kwota_netto_w_walucie_win","kwota_brutto_w_walucie_win","nip_win"};
    public static Logger log = Logger.getLogger(DCFakturaPierwotna.class);

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        /*
         * Brakujace kryteria okna ustawiamy na puste wartosci.
         */
        log.debug("wykonuję operacje mające na celu dostosowanie działanie okna do parametrów QDC");
        for(String index : arrayWindowIdsCriteria){
        
                if (mCriteria.get(index) == null) {
                    mCriteria.put(index, "");
                }
        }

        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
        result = qdc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
        // The count runs after the fill above, so the total uses the same criteria as the rows.
        size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
        return result;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // Counts for the given criteria, with the window's missing criteria set to empty values.
        for (String index : arrayWindowIdsCriteria) {
            mCriteria.putIfAbsent(index, "");
        }
        return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }

}
