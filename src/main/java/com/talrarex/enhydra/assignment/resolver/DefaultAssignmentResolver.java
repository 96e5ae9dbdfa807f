package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of the positions that play the activity's role.
 */
public class DefaultAssignmentResolver implements AssignmentResolver {

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		Role role = ServiceFactory.getRoleService().getRole(context.getRole().getId());
		List<User> users = new ArrayList<User>();
		for (Position position : role.getPositions()) {
			if (position.getUser() != null) {
				users.add(position.getUser());
			}
		}
		return users;
	}
}
