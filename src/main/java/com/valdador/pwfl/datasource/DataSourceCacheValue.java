package com.valdador.pwfl.datasource;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Cached data source instance. Its type is stored so invalidateDatasource can drop every entry of
 * one type.
 */
@Data
@AllArgsConstructor
class DataSourceCacheValue {

    private DataSourceInstance instance;
    
    private String dataSourceType;
}
