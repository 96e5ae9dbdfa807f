package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.Sklepy;
import com.valdador.pwfl.support.HibernateBaseDao;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class SklepyDao extends HibernateBaseDao<Sklepy, String> {

	public Sklepy getSklepBySymbol(String symbol) {
		return get(symbol);
	}
}
