/*
 * Spring repository that gives DocumentTemplateDao the generic Hibernate read and write
 * operations, keyed by Long id.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentTemplateDaoImpl extends HibernateEditableDao<DocumentTemplateTable, Long> implements DocumentTemplateDao {
}
