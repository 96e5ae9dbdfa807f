/*
 * Data chooser passing criteria and custom keys straight to ExecuteQueryDataChooser. A result call
 * fetches the requested page, then queries the total and keeps it in the static size field.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCMpk implements DataChooser {

    /**
     * Holds the total from the most recent result call, across all instances.
     */
    public static int size;
    public static Logger log = Logger.getLogger(DCMpk.class);

    /**
     * Runs its own count query rather than returning the stored size.
     */
    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();  
        List<Map<String, String>> result2 = new ArrayList<Map<String, String>>(); 
        // Caller sort arguments are replaced by empty ones, so the configured query decides order.
        // The total is also kept in the static field.
        result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
        size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
        return result;
    }
}
