/*
 * Supplies a data chooser with the purchasing categories of one plant. It reads the zaklad
 * criterion and selects kategoria and zakupujacy from pm_cust_swd_kategoriezaklad. Each row
 * becomes one map, with the category under param1 and, resolved through
 * DBInterface.getUserNameByPositionSymbol, the buyer's login under param2.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class GetKategoria implements DataChooser {

    public static Logger log = Logger.getLogger(GetKategoria.class);

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
            int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {

        log.trace("getDataChooserResult");

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        try {

            String sZaklad = mCriteria.get("zaklad");
            log.trace("sZaklad:" + sZaklad);
            LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
            HashMap<String, String> hmWhereCondition = new HashMap<String, String>();

            hmQueryIds.put("zaklad", StandardBasicTypes.STRING);
            hmQueryIds.put("kategoria", StandardBasicTypes.STRING);
            hmQueryIds.put("zakupujacy", StandardBasicTypes.STRING);

            hmWhereCondition.put("zaklad", sZaklad);

            String sQuery = "SELECT zaklad, kategoria, zakupujacy"
                    + " FROM pm_cust_swd_kategoriezaklad WHERE zaklad=(:zaklad)";
            log.trace("sQuery:" + sQuery);

            CreateQuery queryCreator = new CreateQuery();
            // A blank or missing zaklad skips the query and yields an empty list, not null.
            if (StringUtils.isNotBlank(sZaklad)) {

                List<Object[]> result = queryCreator.createHibrenateQuery(
                        sQuery, 0, 0, hmQueryIds, hmWhereCondition);
                Set<String> setQueryIds = hmQueryIds.keySet();

                // Values are assigned by position: column i of the row goes to the i-th key of
                // hmQueryIds, which follows the SELECT order.
                for (Object[] row : result) {
                    Map<String, String> oneResult = new HashMap<String, String>();
                    int columnIndex = 0;
                    for (String sQueryIdsKeyIterator : setQueryIds) {
                        Object column = row[columnIndex];
                        columnIndex++;

                        // The plant column is read only to keep columnIndex aligned and is left
                        // out of the row map.
                        if (sQueryIdsKeyIterator.compareToIgnoreCase("zaklad") == 0) {
                            // zaklad, nie dodajemy do wyniku
                        } else if (sQueryIdsKeyIterator.compareToIgnoreCase("kategoria") == 0) {
                            oneResult.put("param1", (String) column);
                        } else if (sQueryIdsKeyIterator.compareToIgnoreCase("zakupujacy") == 0) {
                            /*pobieramy jego nazwe użytkownika*/
                            if (column != null) {
                                // Each non-null zakupujacy, a position symbol, costs one more
                                // query to resolve its holder's login; a null value leaves param2
                                // out of the map, and an unmatched symbol stores null.
                                DBInterface dbi = new DBInterface();
                                String sUserId = dbi.getUserNameByPositionSymbol((String) column);
                                oneResult.put("param2", sUserId);
                                
                            }
                        }
                    }
                    results.add(oneResult);
                }
            }
        } catch (NullPointerException nullEx) {
            // Any failure, including a null mCriteria, is logged and turns the whole result into
            // null rather than a partial list.
            log.error("Error in getDataChooserResult:" + nullEx.getMessage(), nullEx);
            return null;
        } catch (Exception Ex) {
            log.error("Error in getDataChooserResult:" + Ex.getMessage(), Ex);
            return null;
        }

        log.trace("getDataChooserResult finished ok");
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        return 5;
    }
}
