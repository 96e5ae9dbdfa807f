package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Wraps a data source instance so that rows read through it have semicolons in String values
 * replaced. Save, update, delete and the parameter sets pass straight through.
 */
public class DataSourceInstanceWrapper implements DataSourceInstance {

    private AbstractDataSourceInstance instance;

    public DataSourceInstanceWrapper(AbstractDataSourceInstance instance) {
        this.instance = instance;
    }

    @Override
    public CountedResult<Map<String, Object>> execute(Map<String, String> additionalParameterValues, Pagination pagination) {
        CountedResult<Map<String, Object>> data = instance.execute(additionalParameterValues, pagination);
        return replaceSemicolon(data);
    }

    public CountedResult<Map<String, Object>> execute(Map<String, String> additionalParameterValues,
                                                      Map<String, String> additionalInputParameterValues, Pagination pagination) {
        CountedResult<Map<String, Object>> data =  instance.execute(additionalParameterValues, additionalInputParameterValues, pagination);
        return replaceSemicolon(data);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> additionalParameterValues, Pagination page) {
        CountedResult<Map<String, Object>> data =  instance.getCountedData(additionalParameterValues, page);
        return replaceSemicolon(data);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> additionalParameterValues,
                                                             Map<String, String> additionalInputParameterValues,
                                                             Pagination page) {
        CountedResult<Map<String, Object>> data =  instance.getCountedData(additionalParameterValues, additionalInputParameterValues, page);
        return replaceSemicolon(data);
    }

    public void save(Map<String, Object> additionalInputParameterValues) {
        instance.save(additionalInputParameterValues);
    }

    public void update(Map<String, Object> additionalInputParameterValues) {
        instance.update(additionalInputParameterValues);
    }

    public void delete(Map<String, Object> additionalInputParameterValues) {
        instance.delete(additionalInputParameterValues);
    }

    public Set<DataSourceParameter> getInputParameters() {
       return  instance.getInputParameters();
    }

    public Set<DataSourceParameter> getOutputParameters() {
        return  instance.getOutputParameters();
    }

    /**
     * A null or empty replacement returns the same result object unchanged. Otherwise, with
     * replacement "," the value "a;b" becomes "a,b", and non-String values such as numbers are
     * copied as they are.
     */
    private CountedResult<Map<String, Object>> replaceSemicolon(CountedResult<Map<String, Object>> data) {
        String replaceSemicolonsChar = instance.getReplaceSemicolonsChar();

        if (StringUtils.isEmpty(replaceSemicolonsChar)) return data;

        List<Map<String, Object>> convertedData = new ArrayList<>();
        data.getData().forEach(rowData ->
        {
            // Each row is copied into a new HashMap, so the source row map is never modified, but
            // its iteration order is not kept.
            Map<String, Object> convertedMap = new HashMap<>();
            rowData.forEach((k, v) -> {
                if (v instanceof String) {
                    convertedMap.put(k, v.toString().replace(";", replaceSemicolonsChar));
                } else {
                    convertedMap.put(k, v);
                }
            });
            convertedData.add(convertedMap);
        });

        CountedResult<Map<String, Object>> convertedCountedResult = new CountedResult<>();
        convertedCountedResult.setData(convertedData);
        // The total is copied as is, because replacing characters never changes the number of
        // rows.
        convertedCountedResult.setTotal(data.getTotal());
        return convertedCountedResult;

    }
}
