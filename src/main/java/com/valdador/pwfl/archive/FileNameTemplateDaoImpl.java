/*
 * Spring repository for file name templates that adds a criteria lookup by the id of the owning
 * document class.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class FileNameTemplateDaoImpl extends HibernateEditableDao<FileNameTemplate, Long> implements FileNameTemplateDao {

	@Override
	public FileNameTemplate findByDocumentClassId(Long documentClassId) {
		// Filters on the id of the documentClass association through its property path, so the
		// class itself need not be loaded.
		return findOne(DetachedCriteria.forClass(FileNameTemplate.class).add(Restrictions.eq("documentClass.id", documentClassId)));
	}
}
