package com.talrarex.util.extension.P0050;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

/**
 * The organisation data of the P0050 tools: the users of a role.
 */
public class P0050OUData {

	/**
	 * The users on the positions that play the role of this id (in any process), joined with ";" (empty where it has none).
	 */
	public static String getUsersForRole(String roleId) {
		List<String> users = HibernateUtil.getSession().createQuery("select distinct p.user.userName from Role r join r.positions p"
				+ " where r.roleId = :roleId and p.user is not null order by p.user.userName", String.class)
				.setParameter("roleId", roleId).list();
		return String.join(";", users);
	}
}
