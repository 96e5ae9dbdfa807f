/*
 * Data chooser listing users who hold one fixed role. Both methods write that role into the
 * caller's mCustomKeys under roles and then delegate to UserChooser.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCAkceptujacy implements DataChooser {

    public static Logger log = Logger.getLogger(DCAkceptujacy.class);


    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        // Setting roles changes the caller's map, so any later use of mCustomKeys sees this role.
        mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_akceptujacy_i_stopnia");
        return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_akceptujacy_i_stopnia");
        UserChooser userChooser = new UserChooser();
        // The caller's sort arguments are replaced, so rows always come sorted by firstName
        // ascending.
        return userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
    }

}
