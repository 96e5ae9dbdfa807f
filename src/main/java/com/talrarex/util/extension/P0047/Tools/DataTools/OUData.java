package com.talrarex.util.extension.P0047.Tools.DataTools;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Dane struktury organizacyjnej dla procesów P0047: użytkownicy roli i grupy.
 */
public class OUData {

	/** Loginy użytkowników stanowisk, które mają rolę o podanym identyfikatorze (w dowolnym procesie). */
	public static List<String> getUsersForRole(String roleId) {
		return HibernateUtil.getSession().createQuery("select distinct p.user.userName from Role r join r.positions p"
				+ " where r.roleId = :roleId and p.user is not null order by p.user.userName", String.class).setParameter("roleId", roleId).list();
	}

	/** Loginy członków grupy użytkowników o podanej nazwie. */
	public static ArrayList<String> pobierzOsobyPoGrupie(String group) {
		return new ArrayList<String>(HibernateUtil.getSession().createQuery("select u.userName from User u join u.groups g"
				+ " where g.name = :group order by u.userName", String.class).setParameter("group", group).list());
	}
}
