package com.valdador.pwfl.workflow.activity;

import lombok.Getter;
import lombok.Setter;

/**
 * The engine's state record of an activity: its dotted state name.
 */
@Getter
@Setter
public class ActivityStateEntity {

	private String name;
}
