package com.talrarex.database.variableSet;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The value of a variable of a variable set that a form stored for an activity of a process
 * (pm_variable_set).
 */
@Entity
@Table(name = "pm_variable_set")
@Getter
@Setter
public class VariableSetTable {

	@EmbeddedId
	private VariableSetPrimaryKey id;

	@Column(name = "variablevalue", length = 4000)
	private String sVariableValue;
}
