/*
 * Stores a document template record that points at the given path and process id, and returns the
 * value from addDocumentTemplate.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;

import org.hibernate.Session;

public class AttachDocumentByPath {

	public long attachDocumentByPath(String path, String fileName,
			Session session, String processId) {
		
		DocumentTemplateTable dtt = new DocumentTemplateTable();
		dtt.setTemplatePath(path);
		// The name joins a fixed prefix, the current milliseconds, the file name and ".pdf". For
		// example, "abc" at millis 1000 gives "Reklamacja+_1000abc.pdf".
		dtt.setTemplateName("Reklamacja+_" + System.currentTimeMillis()
					+ fileName + ".pdf");
		dtt.setProcessId(processId);
		DBManagement dbm = new DBManagement();
		return dbm.addDocumentTemplate(dtt);
	}
}
