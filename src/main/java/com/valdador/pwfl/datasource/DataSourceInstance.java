package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;
import java.util.Set;

/**
 * A data source ready to run: its rows for the given input parameters, a page of them where a
 * pagination is given; the rows that it saves, updates and deletes; its parameters.
 */
public interface DataSourceInstance {

    CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination);

    CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Pagination pagination);

    void save(Map<String, Object> data);

    void update(Map<String, Object> data);

    void delete(Map<String, Object> data);

    Set<DataSourceParameter> getInputParameters();

    Set<DataSourceParameter> getOutputParameters();
}
