/*
 * Hibernate implementation of ReplacementRepository, registered as a Spring repository; all
 * persistence behaviour is inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import org.springframework.stereotype.Repository;

@Repository
public class ReplacementRepositoryImpl extends HibernateEditableDao<Replacement, Long> implements ReplacementRepository {
}
