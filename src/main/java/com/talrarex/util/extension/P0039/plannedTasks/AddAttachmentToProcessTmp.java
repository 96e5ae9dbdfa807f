package com.talrarex.util.extension.P0039.plannedTasks;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

/**
 * P0039's lookups for attaching the e-invoices' files to processes.
 */
public class AddAttachmentToProcessTmp {

	private AddAttachmentToProcessTmp() {
	}

	/**
	 * The id of the index named indexName of the document class named className, "-1" when the
	 * class holds no such index.
	 */
	public static String getIndexId(String className, String indexName) {
		return PlusEFakturaTools.GetIndexIdForDocClass(className, indexName);
	}
}
