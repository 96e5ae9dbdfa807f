/*
 * Parameter declaration holding an ordered list of values; the annotations route Jackson through
 * ParameterSerializer and ParameterDeserializer.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonSerialize(using=ParameterSerializer.class)
@JsonDeserialize(using=ParameterDeserializer.class)
public class ArrayParameterDeclaration implements ParameterDeclaration {

	private List<ParameterValue> values = Lists.newArrayList();
	
	@Override
	public boolean isArray() {
		return true;
	}

	/**
	 * Returns the live list, so changes made by a caller are seen by later addValue calls and by
	 * serialization.
	 */
	@Override
	public List<ParameterValue> getValue() {
		return values;
	}
	
	public void setDeclarations(List<ParameterValue> values) {
		this.values = values;
	}

	@Override
	public void addValue(ParameterValue value) {
		values.add(value);
	}

}
