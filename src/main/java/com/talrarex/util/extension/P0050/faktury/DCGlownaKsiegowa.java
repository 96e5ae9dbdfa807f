/*
 * Data chooser listing users with one fixed role. Each method stores that role under roles in the
 * caller's mCustomKeys and delegates to UserChooser.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCGlownaKsiegowa implements DataChooser {



    public static Logger log = Logger.getLogger(DCOsobaMerytoryczna.class);

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // The same role string is set in both methods, so the count and the rows cover one set of
        // users.
        mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_glowna_ksiegowa" );
        return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        String sRodzajFaktury = mCriteria.get("rodzaj_faktury");
         mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_glowna_ksiegowa" );
        UserChooser userChooser = new UserChooser();
        // Sort arguments from the caller are ignored; rows come ordered by firstName ascending.
        return userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
    }
}
