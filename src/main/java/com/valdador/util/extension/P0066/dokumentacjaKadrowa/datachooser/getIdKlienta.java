/*
 * Searches p0066_klienci for client ids that contain the text typed into the chooser, passing that
 * text as a bound SQL parameter; the class has DataChooser-shaped methods but implements no
 * interface.
 */
package com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class getIdKlienta {

	public static Logger log = Logger.getLogger(getIdKlienta.class);
	private static int size = 0;

	/**
	 * Returns the static size field instead of running a query.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("********************* getIdKlienta.getDataChooserResult********************");
		
		SQLFinder finder = FinderFactory.getSQLFinder(); 
		SQLBuilder builder = new SQLBuilder(); 
		String criteria = mCriteria.get("GetDataChooserContentServlet_parameter_query");	

		// Without this line, "%" + null would build "%null%"; with an empty string the pattern
		// becomes "%%". Typing 12 gives "%12%", which matches any id containing 12.
		if(criteria == null)
			criteria = "";
		log.debug("id klienta = " + criteria);
		
		  builder.setQuery("SELECT id_klienta FROM p0066_klienci WHERE id_klienta LIKE :id_klienta");
		  builder.setParameter("id_klienta", "%" + criteria + "%");
		  
		  return finder.find(builder);
	}
}
