/*
 * Looks up the shop row of one symbol in pm_lm_sklepy through the current Hibernate session.
 */
package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.Sklepy;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class SklepyDao {

	@Autowired
	private SessionFactory sessionFactory;

	public Sklepy getSklepBySymbol(String symbol) {
		// Returns null when no shop has this symbol as its id.
		return sessionFactory.getCurrentSession().get(Sklepy.class, symbol);
	}
}
