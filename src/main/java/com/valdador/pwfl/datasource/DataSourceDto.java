/*
 * Plain holder that pairs a data source declaration with its input and output parameter sets;
 * Lombok's @Data supplies accessors, equals, hashCode and toString.
 */
package com.valdador.pwfl.datasource;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Data;

/**
 * A dto object with data source declaration and parameters
 */
@Data
public class DataSourceDto {

	private DataSourceDeclarationDto declaration;

	private Set<DataSourceParameter> inputParameters;

	private Set<DataSourceParameter> outputParameters;

	/**
	 * The names map in order onto the constructor arguments, so a bean deserializer can build the
	 * object through this constructor.
	 */
	@ConstructorProperties({"declaration", "inputParameters", "outputParameters"})
	public DataSourceDto(final DataSourceDeclarationDto declaration, final Set<DataSourceParameter> inputParameters,
			final Set<DataSourceParameter> outputParameters) {
		this.declaration = declaration;
		this.inputParameters = inputParameters;
		this.outputParameters = outputParameters;
	}

}
