/*
 * Looks up the MPK row of one nr_ckd in pm_lm_mpk through the current Hibernate session.
 */
package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.MPK;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in the transaction that getCurrentSession relies on.
 */
@Repository
@Transactional
public class MPKDao {

	@Autowired
	private SessionFactory sessionFactory;

	public MPK getMPKByNrCkd(String nr_ckd) {
		// Returns null when no row has this nr_ckd as its id.
		return sessionFactory.getCurrentSession().get(MPK.class, nr_ckd);
	}
}
