package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.Set;

import lombok.Getter;

/**
 * A data source's definition: besides the common parts, the operations that it supports, whether it
 * pages its data itself, and the validator of its declarations, if it has one.
 */
@Getter
public class DataSourceDefinition extends ComponentDefinition {

	private final Set<DataSourceOperation> operations;
	private final Boolean supportsPagination;
	private final DataSourceValidator validator;

	public DataSourceDefinition(ComponentDefinition definition, Set<DataSourceOperation> operations, Boolean supportsPagination,
			DataSourceValidator validator) {
		super(definition);
		this.operations = operations;
		this.supportsPagination = supportsPagination;
		this.validator = validator;
	}

	protected DataSourceDefinition(DataSourceDefinition definition) {
		this(definition, definition.operations, definition.supportsPagination, definition.validator);
	}
}
