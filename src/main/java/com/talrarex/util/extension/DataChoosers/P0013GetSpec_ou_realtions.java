/*
 * Builds a paged list of distinct specification types, one row per type under the key "typ_spec".
 * A type qualifies once some acceptance relation for it has a unit where the user lookup returns a
 * non-empty list, and some verification relation exists for that type. The size method applies the
 * same filter and returns the count. The two methods share no state: each call reads all
 * acceptance relations again. Any failure gives an empty list or zero.
 */
package com.talrarex.util.extension.DataChoosers;

import com.talrarex.util.extension.P0013Tools;
import com.talrarex.util.extension.Specification_ou.Specification_akc_ou;
import com.talrarex.util.extension.Specification_ou.Specification_ver_ou;
import com.talrarex.util.extension.Specification_ou.Specifikation_akc_ouManager;
import com.talrarex.util.extension.Specification_ou.Specifikation_ver_ouManager;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class P0013GetSpec_ou_realtions  implements DataChooser{

	public static Logger log = Logger.getLogger(P0013GetSpec_ou_realtions.class);
	 
	public P0013GetSpec_ou_realtions() {
		super();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = null;
		Set<String> duplicate = null;
		try {

			results = new ArrayList<Map<String, String>>();
			duplicate = new HashSet<String>();
			List<Specification_akc_ou> specificationAkcOus = Specifikation_akc_ouManager.getAll();
			for(Specification_akc_ou specificationAkcOu : specificationAkcOus){
				Map<String,String> oneRow = new HashMap<String, String>();
				String spec_type = specificationAkcOu.getType_of_specyfikation();
				String spec_akc_ou = specificationAkcOu.getOrg_unit();
				// The set only records types that have already qualified. A type whose relation
				// failed a check can still qualify through a later relation with another unit.
				if(duplicate.contains(spec_type)) continue;
				ArrayList<String> usersInOu = null;
				try {
					 usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", spec_akc_ou, "os_ack_spec");
					 // Throwing here sends a null or empty list into the same catch as a lookup
					 // error, so every such case logs one warning and skips the relation.
					 if(usersInOu==null || usersInOu.isEmpty()) throw new NullPointerException();
				} catch (Exception e) {
					log.warn("Brak osob w jednostce lub brak jednostki w syswtemi.");
					continue;
				}
				
				Specification_ver_ou speVerOuEx = new Specification_ver_ou();
				speVerOuEx.setType_of_specyfikation(spec_type);
				// Verification relations are matched by type only; the unit of the acceptance
				// relation plays no part here.
				List<Specification_ver_ou> speVerOus = Specifikation_ver_ouManager.getByExample(speVerOuEx);
				if(speVerOus==null || speVerOus.isEmpty()) continue;
				oneRow.put("typ_spec", spec_type);
				results.add(oneRow);
				// The type is marked only after both checks pass, which keeps each type to one
				// row.
				duplicate.add(spec_type);
			}
			
			/* Ustawiamy zawartosc po strona */
			int nEndItem = startItem + limit;
			int nStartItem = startItem;

			// Example: with 5 rows, start 3 and limit 10 clamp the end to 5 and return rows 3 to
			// 4. With start 7, the start passes the end and resets to 0, so all 5 rows come back.
			if (nEndItem > results.size())
				nEndItem = results.size();

			if (nStartItem > nEndItem)
				nStartItem = 0;

			return results.subList(nStartItem, nEndItem);
		} catch (Exception e) {
			// Any failure is logged and returns an empty list.
			log.error("Blad podczas pobierania danych.", e);
			return new ArrayList<Map<String, String>>();
		}
	}

	/**
	 * Counts distinct types with a verification entry and at least one user with the acceptance
	 * role in the unit, like the result method.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		Set<String> duplicate = null;
		try {
			duplicate = new HashSet<String>();
			List<Specification_akc_ou> specificationAkcOus = Specifikation_akc_ouManager.getAll();
			for(Specification_akc_ou specificationAkcOu : specificationAkcOus){
				String spec_type = specificationAkcOu.getType_of_specyfikation();
				if(duplicate.contains(spec_type)) continue;
				ArrayList<String> usersInOu = null;
				try {
					 usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", specificationAkcOu.getOrg_unit(), "os_ack_spec");
				} catch (Exception e) {
					continue;
				}
				// Unlike the result method, an empty or null lookup is skipped here without a
				// warning, but the outcome is the same.
				if(usersInOu==null || usersInOu.isEmpty()) continue;
				Specification_ver_ou speVerOuEx = new Specification_ver_ou();
				speVerOuEx.setType_of_specyfikation(spec_type);
				List<Specification_ver_ou> speVerOus = Specifikation_ver_ouManager.getByExample(speVerOuEx);
				if(speVerOus==null || speVerOus.isEmpty()) continue;
				duplicate.add(spec_type);
			}
			// This equals the number of rows the result method builds before paging.
			return duplicate.size();
		} catch (Exception e) {
			log.error("Blad podczas liczenia danych.", e);
			return 0;
		}
	}

}
