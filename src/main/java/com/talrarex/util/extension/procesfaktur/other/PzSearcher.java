/*
 * Supplies PZ lines to the PZ form by handing paging, sorting, filtering and grouping to
 * PZTools.prepareGetPZ with the default file configuration. For lines not yet attached (bAttached
 * false), it sets each record's invoice value to the PZ line value and the price deviation to 0.00
 * before returning. Attached lines are returned as loaded.
 */
package com.talrarex.util.extension.procesfaktur.other;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.FileConfig;
import com.talrarex.PZ.util.FileConfigHolder;
import com.talrarex.PZ.util.PZTools;
import com.talrarex.PZ.util.form.pzdownloader.PZDownloader;
import com.talrarex.PZ.util.objects.PZResultSet;

import java.util.Map;

public class PzSearcher implements PZDownloader {

	/* (non-Javadoc)
	 * @see com.talrarex.PZ.util.form.pzdownloader.PZDownloader#getPZ(boolean, com.talrarex.PZ.util.Configuration, java.util.Map, int, int, java.lang.String, java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String)
	 */
	@Override
	public PZResultSet getPZ(boolean bAttached, Configuration conf,
			Map<String, String> processParams, int iOffset, int iLimit,
			String sortBy, String sortDir, String[] filterIdsTab,
			String[] filterTypesTab, String[] filterFromsTab,
			String[] filterTosTab, String[] attachedKeysTab, String groupValue)
			throws Exception {
		
		PZResultSet result = null;
		FileConfig fileConfig = FileConfigHolder.getInstance().getDefault();
		
		result = PZTools.prepareGetPZ(bAttached, processParams, iOffset, iLimit, sortBy, sortDir, 
				filterIdsTab, filterTypesTab, filterFromsTab, filterTosTab, attachedKeysTab, groupValue, fileConfig);

		if(!bAttached){
			for(Map<String, String> record : result.getRecords()){
				//dla niepodłączonych PZ wartość z faktury równa wartości pozycji PZ, bez odchylenia cenowego
				record.put("WARTOSC_Z_FAKTURY", record.get("WARTOSC_POZYCJI_PZ"));
				// The deviation is set as the text 0.00, replacing any value loaded for the
				// record.
				record.put("ODCHYLENIE_CENOWE", "0.00");

			}
			
		}
		return result;
	}

}
