package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.Addresses;
import com.valdador.pwfl.support.HibernateBaseDao;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class AddressesDao extends HibernateBaseDao<Addresses, String> {

	public Addresses getAddressesByLocalization(String localization) {
		return get(localization);
	}
}
