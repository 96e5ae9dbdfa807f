/*
 * Answers document view lookups with Hibernate criteria, each an equality match on one or two
 * properties of the mapped view table class.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentViewsDaoImpl extends HibernateEditableDao<DocumentViewsTable, Long> implements DocumentViewsDao {

	@Override
	public DocumentViewsTable getDocumentView(String processDefId, String documentViewName) {
		DetachedCriteria criteria = DetachedCriteria.forClass(DocumentViewsTable.class);

		// These strings are property names of DocumentViewsTable, so they must match its mapping;
		// both restrictions must hold for the single row findOne returns.
		criteria.add(Restrictions.eq("proc_def_id", processDefId));
		criteria.add(Restrictions.eq("document_view_name", documentViewName));
		return findOne(criteria);
	}

	@Override
    public List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
        dc.add(Restrictions.eq("proc_def_id", processDefId));
        return findByCriteria(dc);
    }

    @Override
    public List<DocumentViewsTable> getDocumentViewsByUsername(String username) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
        // Matches user_id exactly, so the username passed must equal the stored value.
        dc.add(Restrictions.eq("user_id", username));
        return findByCriteria(dc);
    }
}
