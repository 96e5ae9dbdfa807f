/*
 * Wraps evaluated Parameters with a map of argument values by definition id, in argument order,
 * for use as an equality key. Two instances are equal when they hold the same ids with deeply
 * equal values. The context-function flag is not compared.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.Parameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The evaluated parameters of a data chooser, compared by their ids and values.
 */
public class DataChooserParameters {

	private final Parameters parameters;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DataChooserParameters(Parameters parameters) {
		this.parameters = parameters;
		for (int i = 0; i < parameters.size(); i++) {
			Argument argument = parameters.getArgument(i);
			values.put(argument.getDefinition().getId(), argument.get());
		}
	}

	public boolean hasContextFunction() {
		return parameters.hasContextFunction();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataChooserParameters other) || !values.keySet().equals(other.values.keySet())) {
			return false;
		}
		// deepEquals compares array values by content. For example, two distinct String arrays
		// {"a"} under the same id are equal.
		return values.keySet().stream().allMatch(id -> Objects.deepEquals(values.get(id), other.values.get(id)));
	}

	@Override
	public int hashCode() {
		// Each value is wrapped in a one-element array so that deepHashCode hashes arrays by
		// content, matching deepEquals. Summing makes the result independent of entry order.
		return values.entrySet().stream().mapToInt(entry -> entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] { entry.getValue() })).sum();
	}
}
