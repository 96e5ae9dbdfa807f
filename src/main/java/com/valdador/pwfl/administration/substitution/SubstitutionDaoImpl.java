/*
 * Supplies the SubstitutionDao repository by inheriting every operation from HibernateEditableDao,
 * typed to Substitution with Long ids.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class SubstitutionDaoImpl extends HibernateEditableDao<Substitution, Long> implements SubstitutionDao {
}
