/*
 * Loads mapping conditions as Conditions objects, either every row or only those of one condition
 * name, both sorted by id. Both public methods append their clause to the shared SELECT and hand
 * it to read, which runs it through CreateQuery without paging and builds one Conditions per row
 * in column order.
 */
package com.talrarex.util.extension.P0010;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Reads the e-invoices' mapping conditions from pm_cust_efaktura_conditions.
 */
public class ConditionsManager {

	private static final String SELECT = "SELECT condition_name, condition_value, index_name, index_value FROM pm_cust_efaktura_conditions";

	private ConditionsManager() {
	}

	public static List<Conditions> getAllMappings() {
		return read(SELECT + " ORDER BY id", new HashMap<String, String>());
	}

	/**
	 * A null or unknown name gives an empty list, because the SQL equality test matches no row.
	 */
	public static List<Conditions> getAllConditionsForName(String conditionName) {
		Map<String, String> where = new HashMap<String, String>();
		where.put("name", conditionName);
		return read(SELECT + " WHERE condition_name = (:name) ORDER BY id", where);
	}

	private static List<Conditions> read(String sQuery, Map<String, String> where) {
		LinkedHashMap<String, Type> columns = new LinkedHashMap<String, Type>();
		columns.put("condition_name", StandardBasicTypes.STRING);
		columns.put("condition_value", StandardBasicTypes.STRING);
		columns.put("index_name", StandardBasicTypes.STRING);
		columns.put("index_value", StandardBasicTypes.STRING);
		List<Conditions> result = new ArrayList<Conditions>();
		// A start and limit of 0 turn paging off. Row values come back in the order of the columns
		// map, so index 0 is condition_name and index 3 is index_value.
		for (Object[] row : new CreateQuery().createHibrenateQuery(sQuery, 0, 0, columns, where)) {
			result.add(new Conditions((String) row[0], (String) row[1], (String) row[2], (String) row[3]));
		}
		return result;
	}
}
