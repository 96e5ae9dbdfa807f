/*
 * Hibernate storage of DocumentClassProtection rows by their composite key, with one added lookup
 * of every protection held by a single user or group.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassProtectionDaoImpl extends HibernateEditableDao<DocumentClassProtection, DocumentClassProtectionPk> implements DocumentClassProtectionDao {

	@Override
	public List<DocumentClassProtection> getByResource(String resourceId, boolean isGroup) {
		// Restricts only on the embedded key's resource and group flag, so rows of all document
		// classes come back; the flag keeps a user and a group of the same name apart.
		return findByCriteria(DetachedCriteria.forClass(DocumentClassProtection.class)
				.add(Restrictions.eq("pk.resourceId", resourceId))
				.add(Restrictions.eq("pk.isGroup", isGroup)));
	}
}
