package com.valdador.cuf.xpdl.definition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A pair of an activity's process variables: the users who are still to check the activity
 * (checkVarId) and those who have accepted it (acceptVarId), each a list of logins separated by ';'.
 */
@Getter
@AllArgsConstructor
public class CheckAcceptation {

	private final String checkVarId;
	private final String acceptVarId;
}
