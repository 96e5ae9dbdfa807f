package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * The users that the activity's extended attribute {@value #ASSIGNMENT} names (user names
 * separated by ';'); null when the activity has no such attribute.
 */
public class ExtendedAttributeAssignmentResolver implements AssignmentResolver {

	public static final String ASSIGNMENT = "ASSIGNMENT";

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		ExtendedAttribute attribute = context.getActivityDefinition().getExtendedAttributes()
				.getFirstExtendedAttributeForName(ASSIGNMENT);
		if (attribute == null) {
			return null;
		}
		List<User> users = new ArrayList<User>();
		for (String username : attribute.getVValue().split(";")) {
			User user = username.isBlank() ? null : ServiceFactory.getUserService().getUser(username.trim());
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}
}
