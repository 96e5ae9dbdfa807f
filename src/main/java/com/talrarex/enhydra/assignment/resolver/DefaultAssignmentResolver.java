/*
 * Lists, in position id order, the user of each position that holds the context's role; a user
 * with several such positions appears once for each.
 */
package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * The users of the positions that play the activity's role.
 */
public class DefaultAssignmentResolver implements AssignmentResolver {

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		// The query runs in the session that HibernateUtil returns, with no transaction opened
		// here.
		return HibernateUtil.getSession()
				.createQuery("select p.user from Position p join p.roles r where r.id = :role order by p.id", User.class)
				.setParameter("role", context.getRole().getId()).list();
	}
}
