package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.archive.WfFile;

import org.hibernate.Session;

/**
 * Reads archived files for the older document API.
 */
public class FilesManager {

	/**
	 * The file of that id, or null when there is none.
	 */
	public Files GetFile(Long fileId) {
		try {
			Session session = HibernateUtil.getSession();
			WfFile file = session.get(WfFile.class, fileId);
			if (file == null) {
				return null;
			}
			return new Files(file.getId(), file.getSystemFileName(), file.getFileName());
		} finally {
			HibernateUtil.closeSession();
		}
	}
}
