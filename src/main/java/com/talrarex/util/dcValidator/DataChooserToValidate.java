package com.talrarex.util.dcValidator;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A data chooser of a submitted form, to be validated: the chooser's variable, the process and
 * activity of the form, the value chosen, the criteria and custom keys that its query ran with,
 * the mapping id of its own column, and its mappings with the values that the form holds for them.
 * A chooser of the old kind names its class (servlet); a registered one has its declaration, the
 * activity's context and its evaluated parameters. A chooser of a variable set's row holds the row's
 * number: the set's variables hold the values of all rows joined with ";", the chooser's value and
 * mappings those of its row.
 */
@Getter
@Builder
public class DataChooserToValidate {

	String name;
	String processId;
	String activityId;
	String value;
	String rootMapping;
	@Builder.Default
	Map<String, String> criteria = new HashMap<>();
	@Builder.Default
	Map<String, String> customKeys = new HashMap<>();
	@Builder.Default
	Map<String, Mapping> mappings = new LinkedHashMap<>();
	String servlet;
	DataChooserDeclaration componentDeclaration;
	ActivityContextMap activityContextMap;
	Parameters parameters;
	boolean variableSetDC;
	String rowNr;

	public String getRootMappingId() {
		return rootMapping;
	}
}
