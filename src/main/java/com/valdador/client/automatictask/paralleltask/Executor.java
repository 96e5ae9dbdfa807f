package com.valdador.client.automatictask.paralleltask;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One performer of a parallel task, as the buffer of the Controller and Merge tools keeps it (as
 * JSON): the user, the variables that the performer fills and those that the process gives.
 */
@Getter
@Setter
public class Executor {

	private String userId;
	private Map<String, Object> variables;
	private Map<String, Object> variablesInf;
}
