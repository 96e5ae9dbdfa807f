package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Chooses the users of an activity. Null means that the resolver does not handle the context, so
 * the assignment manager asks the next one.
 */
public interface AssignmentResolver {

	List<User> resolveAssignments(AssignmentContext context);
}
