package com.talrarex.util.extension.P0047;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Helpers of the P0047 tools (leave requests, periodic reviews): the users of a process role,
 * today's date and the comments that a tool leaves on its process.
 */
public class P0047Tools {

	/**
	 * The users on the positions of the process's role, joined with ";" (empty where it has none).
	 */
	public static String getUsersForRole(String packageId, String processDefId, String roleId) {
		List<String> users = HibernateUtil.getSession().createQuery("select distinct p.user.userName from Role r join r.positions p"
				+ " where r.packageId = :packageId and r.processDefId = :processDefId and r.roleId = :roleId and p.user is not null"
				+ " order by p.user.userName", String.class)
				.setParameter("packageId", packageId).setParameter("processDefId", processDefId).setParameter("roleId", roleId).list();
		return String.join(";", users);
	}

	public static String getCurrentDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * A comment of the activity, made now by the program's own account admin, which runs the tools.
	 */
	public static void dodajKomentarzDzisiaj(String processId, String activityId, String comment) {
		new DBManagement().addComments(new CommentsTable(processId, activityId, "admin", comment, System.currentTimeMillis()));
	}
}
