package com.valdador.pwfl.workflow.variable.format;

import org.enhydra.shark.xpdl.elements.DataField;

/**
 * Formats a process variable's value for display: numbers and dates by the field's format, user
 * names as the users' real names.
 */
public interface DisplayValueBuilder {

	String buildDisplayValue(DataField dataField, Object value);

	String buildUsernameExtype(Object userId);

	String buildUserRealName(String userId);
}
