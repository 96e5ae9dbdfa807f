package com.talrarex.util.extension.P0015.OUMethods;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 * Dane struktury organizacyjnej dla procesów P0015.
 */
public class OUData {

	/**
	 * Loginy użytkowników stanowisk, które mają rolę o podanym identyfikatorze (w dowolnym procesie;
	 * identyfikator może być wzorcem LIKE, np. "ckd_ksiegowa_s%").
	 */
	public static Set<String> getUsersForRole_Set(String roleId) {
		return new TreeSet<String>(HibernateUtil.getSession().createQuery("select distinct p.user.userName from Role r join r.positions p"
				+ " where r.roleId like :roleId and p.user is not null", String.class).setParameter("roleId", roleId).list());
	}
}
