package com.valdador.pwfl.workflow.assignment;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A participant (role) of a process definition.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class WfParticipant {

	private final String id;
	private final String name;
}
