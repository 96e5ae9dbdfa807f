package com.valdador.plugin.lm.DirectDB.copyInitData.dao;

import com.valdador.plugin.lm.DirectDB.copyInitData.MPK;
import com.valdador.pwfl.support.HibernateBaseDao;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class MPKDao extends HibernateBaseDao<MPK, String> {

	public MPK getMPKByNrCkd(String nr_ckd) {
		return get(nr_ckd);
	}
}
