/*
 * Looks up the accounting-centre address of one localization in pm_lm_addresses through the
 * current Hibernate session.
 */
package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.Addresses;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class AddressesDao {

	@Autowired
	private SessionFactory sessionFactory;

	public Addresses getAddressesByLocalization(String localization) {
		// Returns null when no row has this localization as its id.
		return sessionFactory.getCurrentSession().get(Addresses.class, localization);
	}
}
