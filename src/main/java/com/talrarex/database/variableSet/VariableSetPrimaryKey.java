package com.talrarex.database.variableSet;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The key of a stored value of a variable set: the activity, the process and the variable.
 */
@Embeddable
@Getter
@Setter
@EqualsAndHashCode
public class VariableSetPrimaryKey implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "activityid")
	private String sActivityId;

	@Column(name = "processid")
	private String sProcessId;

	@Column(name = "variableid")
	private String sVariableId;
}
