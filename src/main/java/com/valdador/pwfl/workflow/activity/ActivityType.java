package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of a process definition: its name and definition id.
 */
@Getter
@AllArgsConstructor
public class ActivityType {

	private final String name;
	private final String id;
}
