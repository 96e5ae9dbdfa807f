package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;

/**
 * A data source ready to run: its rows for the given input parameters, a page of them where a
 * pagination is given.
 */
public interface DataSourceInstance {

    CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination);
}
