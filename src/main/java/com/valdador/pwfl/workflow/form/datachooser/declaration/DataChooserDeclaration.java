package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A data chooser as a process variable declares it: the chooser's id and parameters, the mappings of
 * its columns to variables (by mapping id) and how it fills the variables by itself.
 */
@Getter
@Setter
public class DataChooserDeclaration extends ComponentDeclaration {

	private Map<String, MappingDeclaration> mappings = new LinkedHashMap<>();

	private AutoMappingConfig autoMapping = new AutoMappingConfig();

	/**
	 * The row of the variable set that the chooser stands in; null for a chooser of the form itself.
	 */
	private Integer rowNumber;

	public DataChooserDeclaration(String id) {
		super(id);
	}

	public boolean isFromVariableSet() {
		return rowNumber != null;
	}

	/**
	 * Declares that the chooser works on the given row of its variable set (null: on the form).
	 */
	public void fromVariableSet(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}

	/**
	 * The ids of the variables that the parameters read, directly or through the functions they
	 * call, once each in the order met; a variable read as a whole column is marked with "#".
	 */
	public List<String> collectVariablesUsedInParameters() {
		List<String> variables = new ArrayList<>();
		getParameters().values().forEach(parameter -> collect(parameter, variables));
		return variables;
	}

	private static void collect(ParameterDeclaration parameter, List<String> variables) {
		if (parameter == null) {
			return;
		}
		if (parameter.isArray()) {
			((List<?>) parameter.getValue()).forEach(value -> collect((ParameterValue) value, variables));
		} else {
			collect((ParameterValue) parameter.getValue(), variables);
		}
	}

	private static void collect(ParameterValue value, List<String> variables) {
		if (value == null || value.getValue() == null) {
			return;
		}
		if (value.getType() == Types.VARIABLE) {
			String id = (Boolean.TRUE.equals(value.getWholeColumn()) ? "#" : "") + value.getValue();
			if (!variables.contains(id)) {
				variables.add(id);
			}
		} else if (value.getType() == Types.FUNCTION) {
			((FunctionDeclaration) value.getValue()).getParameters().forEach(parameter -> collect(parameter, variables));
		}
	}
}
