package com.valdador.pwfl.datasource;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A data source declaration together with its input and output parameter sets.
 */
@Data
@AllArgsConstructor
public class DataSourceDto {
    private DataSourceDeclarationDto declaration;
    private Set<DataSourceParameter> inputParameters;
    private Set<DataSourceParameter> outputParameters;
}
