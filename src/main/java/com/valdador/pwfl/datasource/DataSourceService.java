package com.valdador.pwfl.datasource;

/**
 * The data sources declared in the system, by the id of their declaration.
 */
public interface DataSourceService {

    DataSourceInstance getDataSource(String declarationId);

    void invalidateDatasource(String dataSourceType);
}
