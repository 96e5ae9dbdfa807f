/*
 * Describes a search over process variables for one process definition. Cloning copies each
 * variable model into a fresh list so the copy can be edited on its own.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ProcessVariablesSearchModelDto implements Serializable, Cloneable {

	private List<VariableSearchModelDto> variables;
	private String processDefinitionId;
	private boolean showResultsInOneRow;

	public ProcessVariablesSearchModelDto() {
		this.variables = new ArrayList<>();
	}

	@Override
	protected ProcessVariablesSearchModelDto clone() throws CloneNotSupportedException {
		// The shallow copy still shares the variables list. A new list of cloned entries replaces
		// it, while the String and the boolean need no deep copy.
		ProcessVariablesSearchModelDto cloned = (ProcessVariablesSearchModelDto) super.clone();
		List<VariableSearchModelDto> clonedVariables = new ArrayList<>();

		this.variables.forEach(variable -> {
			try {
				clonedVariables.add(variable.clone());
			} catch (CloneNotSupportedException e) {
				// A forEach lambda cannot throw the checked exception, so it is rethrown unchecked
				// with the original kept as its cause.
				throw new IllegalStateException("Variable search model could not be cloned", e);
			}
		});

		cloned.setVariables(clonedVariables);
		return cloned;
	}

}
