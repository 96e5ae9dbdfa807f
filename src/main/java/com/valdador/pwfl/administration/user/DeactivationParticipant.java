package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A participant (role) of a process definition in a deactivation, with its activities.
 */
@Getter
@AllArgsConstructor
public class DeactivationParticipant {

	private final String id;
	private final String name;
	private final List<DeactivationActivity> activities;
}
