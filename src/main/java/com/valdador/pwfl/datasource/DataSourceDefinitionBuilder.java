package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Fills a data source's definition; besides the common parts, its operations (reading only when
 * none is given), whether it pages its data itself, and the validator of its declarations.
 */
public class DataSourceDefinitionBuilder extends ComponentDefinitionBuilder<DataSourceDefinitionBuilder> {

	private final EnumSet<DataSourceOperation> operations = EnumSet.noneOf(DataSourceOperation.class);
	private boolean supportsPagination;
	private DataSourceValidator validator;

	public DataSourceDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public DataSourceDefinitionBuilder operations(DataSourceOperation... operations) {
		this.operations.addAll(Arrays.asList(operations));
		return this;
	}

	public DataSourceDefinitionBuilder supportsPagination() {
		this.supportsPagination = true;
		return this;
	}

	public DataSourceDefinitionBuilder validator(DataSourceValidator validator) {
		this.validator = validator;
		return this;
	}

	@Override
	public ComponentDefinition build() {
		return new DataSourceDefinition(buildDefinition(), operations.isEmpty() ? EnumSet.of(DataSourceOperation.READ) : operations,
				supportsPagination, validator);
	}
}
