package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An activity definition in a deactivation: the users and groups to whom the deactivated user's
 * assignments of it go.
 */
@Getter
@RequiredArgsConstructor
public class DeactivationActivity {

	private final String name;
	private final String activityDefId;
	private final boolean assigned;
	private final List<User> users = new ArrayList<>();
	private final List<UserGroup> groups = new ArrayList<>();

	public void addUser(User user) {
		users.add(user);
	}

	public void addGroup(UserGroup group) {
		groups.add(group);
	}
}
