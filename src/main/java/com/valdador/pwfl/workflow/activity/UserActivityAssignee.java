package com.valdador.pwfl.workflow.activity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user that an activity is assigned to, and the users that it came from by substitution.
 */
@AllArgsConstructor
@Getter
public class UserActivityAssignee {

	private String userId;
	private List<UserActivitySubstitution> substitutions;
}
