/*
 * Builds the rows for a binder picker. It reads one client id and every abbreviation row from
 * p0066_segregatory_skroty, then adds the client id and a binder label from Tools.getBinderLabel
 * to each row. Both queries go through one SQLFinder, with scalar types declared for each column.
 */
package com.valdador.util.extension.P0066.segregatory;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;

import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;

public class GetSegregator {

	private static int size;

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		// Returns the static size field as it stands; getDataChooserResult does not change it.
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		
		SQLBuilder builder = new SQLBuilder();
		// TOP 1 returns a single client id. The query has no ORDER BY, so the database decides
		// which row comes back when the table holds several.
		builder.setQuery("SELECT TOP 1 id_klienta FROM p0066_id_klienta");
		builder.addScalar("id_klienta", StandardBasicTypes.INTEGER); 
		
		List<Map<String, Object>> data = finder.find(builder);

		SQLBuilder builder2 = new SQLBuilder();
		builder2.setQuery("SELECT skrot, nazwa, opis FROM p0066_segregatory_skroty");
		builder2.addScalar("skrot", StandardBasicTypes.STRING);
		builder2.addScalar("nazwa", StandardBasicTypes.STRING);
		builder2.addScalar("opis", StandardBasicTypes.STRING);
		
		List<Map<String, Object>> data2 = finder.find(builder2);
		
		// Assumes p0066_id_klienta has at least one row; an empty table makes get(0) throw
		// IndexOutOfBoundsException.
		String clientId = Integer.toString((Integer) data.get(0).get("id_klienta"));
		
		for (Map<String, Object> row : data2) {
			row.put("id_klienta", clientId);
			
			// Dla skrotu KA etykieta segregatora tworzona jest z dodatkowym wypelnieniem
			String skrot = (String) row.get("skrot");
			
			// trim lets an abbreviation stored with padding, such as "KA  ", still match.
			if (skrot.trim().equals("KA")) {
				// Passes an extra argument of eleven spaces to the label builder, used only for
				// KA.
				row.put("numer_segregatora", Tools.getBinderLabel(clientId, skrot, "           "));
			} else {
				row.put("numer_segregatora", Tools.getBinderLabel(clientId, skrot));
			}
		}

		return data2;
	}

}
