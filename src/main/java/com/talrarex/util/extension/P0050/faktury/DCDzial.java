/*
 * Data chooser that picks a role id from the rodzaj_faktury criterion, stores it in mCriteria as
 * role_id and hands the criteria to ExecuteQueryDataChooser for both rows and counts. The value
 * magazynowa selects the role ending in ___faktury_magazynowe; any other value selects the plain
 * one.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCDzial implements DataChooser {
    
    /**
     * Static total from the last query, shared by all instances. getDataChooserResultSize queries
     * its own total and does not read it.
     */
    public static int size;
    public static Logger log = Logger.getLogger(DCDzial.class);
    public static String nameDCKEYColumnForQuery = "dzial_lista";
    
    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // The constant comes first in equals, so a missing rodzaj_faktury falls back to the plain
        // role.
        String sRoleId = ("magazynowa".equals(mCriteria.get("rodzaj_faktury")) ? "mof_osoba_merytoryczna___faktury_magazynowe" : "mof_osoba_merytoryczna");
        mCriteria.put("role_id", sRoleId);
        return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }
    
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, 
            String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        String sRodzajFaktury = mCriteria.get("rodzaj_faktury");
        // Here equals is called on the criterion itself, so rodzaj_faktury must be present.
        String sRoleId = (sRodzajFaktury.equals("magazynowa") ? "mof_osoba_merytoryczna___faktury_magazynowe" : "mof_osoba_merytoryczna");
        mCriteria.put("role_id", sRoleId);
        
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
        // Sort arguments are passed empty, which leaves order to the configured query.
        result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
        size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
        return result;
    }
}
