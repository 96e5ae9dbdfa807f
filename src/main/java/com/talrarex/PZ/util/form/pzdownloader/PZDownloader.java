package com.talrarex.PZ.util.form.pzdownloader;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.objects.PZResultSet;

import java.util.Map;

/**
 * A customer's source of the goods-receipt (PZ) module's list of receipts: gives the receipts attached to the process
 * (their keys in attachedKeysTab) or those not attached, filtered (column, type, from, to), sorted and paged as the list
 * asks. The module that loads these plug-ins is not part of this program.
 */
public interface PZDownloader {

	PZResultSet getPZ(boolean bAttached, Configuration conf, Map<String, String> processParams, int iOffset, int iLimit,
			String sortBy, String sortDir, String[] filterIdsTab, String[] filterTypesTab, String[] filterFromsTab,
			String[] filterTosTab, String[] attachedKeysTab, String groupValue) throws Exception;
}
