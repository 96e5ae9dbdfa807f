package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * The engine's state record of a process: its dotted state name.
 */
@Getter
@Setter
public class ProcessStateEntity {

	private String name;
}
