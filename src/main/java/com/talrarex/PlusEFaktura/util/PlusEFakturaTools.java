package com.talrarex.PlusEFaktura.util;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Lookups of the e-invoice module in the program's archive.
 */
public class PlusEFakturaTools {

	private PlusEFakturaTools() {
	}

	/**
	 * The id of the index named indexName of the document class named className, "-1" when the
	 * class holds no such index.
	 */
	public static String GetIndexIdForDocClass(String className, String indexName) {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		try {
			List<?> ids = session.createSQLQuery("SELECT i.id FROM pm_docclass_index i JOIN pm_docclass c ON c.id = i.docclassid"
					+ " WHERE c.name = (:className) AND i.name = (:indexName)")
					.setParameter("className", className).setParameter("indexName", indexName).list();
			transaction.commit();
			return ids.isEmpty() ? "-1" : String.valueOf(ids.get(0));
		} catch (RuntimeException e) {
			transaction.rollback();
			throw e;
		} finally {
			HibernateUtil.closeSession();
		}
	}
}
