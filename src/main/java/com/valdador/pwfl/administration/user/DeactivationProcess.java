package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process definition of a deactivation, with the participants whose activities are handed on.
 */
@Getter
@AllArgsConstructor
public class DeactivationProcess {

	private final String name;
	private final String processDefId;
	private final String description;
	private final String packageId;
	private final List<DeactivationParticipant> participants;
}
