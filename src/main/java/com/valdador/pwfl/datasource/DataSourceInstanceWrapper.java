/*
 * Wraps an AbstractDataSourceInstance so that every read and write is recorded as a Glowroot trace
 * entry and reads can be served from an in-memory cache. The four public read methods tag their
 * call with a DataSourceExecutionMethod and all funnel into getResult. getResult builds a cache
 * key and takes the result from the cache or straight from the instance, depending on the
 * allow-cache flag. It then paginates in memory when the instance cannot, and finally replaces
 * semicolons in string values. Writes go straight to the instance.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.datasource.cache.DataSourceExecutionConfig;
import com.valdador.pwfl.datasource.cache.DataSourceExecutionMethod;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.glowroot.agent.api.Instrumentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class executing data source with glowroot tracing
 * and caching.
 */
public class DataSourceInstanceWrapper implements DataSourceInstance {

    private static final Logger log = LoggerFactory.getLogger(DataSourceInstanceWrapper.class);

    /**
     * Upper bound on distinct method, parameter, filter and pagination combinations that
     * resultCache keeps for one wrapper.
     */
    private static final long MAX_CACHE_SIZE = 500;

    private AbstractDataSourceInstance instance;

    /**
     * Keyed by the whole execution config, so an entry is reused only for an equal method,
     * parameters, filters and pagination.
     */
    private PlusWorkflowCache<DataSourceExecutionConfig, CountedResult<Map<String, Object>>> resultCache;

    public DataSourceInstanceWrapper(AbstractDataSourceInstance instance, CacheFactory cacheFactory) {
        this.instance = instance;
        // An entry expires the instance's cache-expiration delay, in seconds, after it is written.
        // On a miss the cache calls loadResultFromDataSource, which queries the instance.
        InMemoryCacheConfig<DataSourceExecutionConfig, CountedResult<Map<String, Object>>> cacheConfig = InMemoryCacheConfig
                .<DataSourceExecutionConfig, CountedResult<Map<String, Object>>>builder().expireAfterWrite(Duration.ofSeconds(instance.getCacheExpirationDelaySec()))
                .maximumSize(MAX_CACHE_SIZE).loadFunction(this::loadResultFromDataSource).build();
        this.resultCache = cacheFactory.createInMemoryCache(SystemCacheId.DATA_SOURCE_INSTANCE_CACHE, cacheConfig);
    }

    /**
     * The cache hands over only the key, so this load function builds its own trace metadata.
     */
    private CountedResult<Map<String, Object>> loadResultFromDataSource(DataSourceExecutionConfig config) {
        return getResultFromDataSource(glowrootMetadata(), config);
    }

    @Override
    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination) {
        // Passes an empty filter map; the method tag keeps this call apart from the filtered
        // variant when the data source is queried and in the cache key.
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.EXECUTE_PARAMETERS_PAGINATION, parameters, Maps.newHashMap(), pagination);
    }

    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.EXECUTE_PARAMETERS_FILTERS_PAGINATION, parameters, filters, pagination);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.GET_COUNTED_DATA_PARAMETERS_PAGINATION, parameters, Maps.newHashMap(), pagination);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION, parameters, filters, pagination);
    }

    /**
     * The metadata argument is not used in the body. It is there so the trace message can read its
     * id through {{0.id}}, and the other traced methods take it for the same reason.
     */
    @Instrumentation.TraceEntry(timer = "Getting datasource result",
                message = "Getting datasource result [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResult(GlowrootDataSourceMetadata dataSourceMetadata,
                                                         DataSourceExecutionMethod method,
                                                         Map<String, String> parameters,
                                                         Map<String, String> filters,
                                                         Pagination pagination) {
        // When the instance cannot paginate, pagination is left out of the key, so every page of
        // one query shares one cached full result; pages 1 and 2 for the same parameters both look
        // up a key with null pagination.
        DataSourceExecutionConfig config = new DataSourceExecutionConfig(method, parameters, filters,
                instance.isSupportsPagination() ? pagination : null);
        CountedResult<Map<String, Object>> result = instance.isAllowCache()
                ? getResultFromCache(dataSourceMetadata, config)
                : getResultFromDataSource(dataSourceMetadata, config);

        // The instance returned every row here, so the requested page is cut out in memory. Total
        // keeps the source's full count: a result with total 120 still reports 120 for any page.
        if (pagination != null && !instance.isSupportsPagination()) {
            // paginate a copy so a cached result keeps its full data
            CountedResult<Map<String, Object>> paginatedResult = new CountedResult<>();
            paginatedResult.setData(DataSourcePaginationUtils.applyPagination(result.getData(), pagination));
            paginatedResult.setTotal(result.getTotal());
            result = paginatedResult;
        }

        // Replacement runs last, on the rows actually returned, and builds a new object, so cached
        // results stay as loaded.
        return replaceSemicolon(result);
    }

    @Instrumentation.TraceEntry(timer = "Getting datasource result from datasource",
                                message = "Getting datasource result from datasource [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResultFromDataSource(GlowrootDataSourceMetadata dataSourceMetadata,
                                                                       DataSourceExecutionConfig config) {
        // Maps each method tag back to the matching instance call; config pagination is already
        // null when the instance does not support it.
        switch (config.getMethod()) {
            case EXECUTE_PARAMETERS_PAGINATION:
                return instance.execute(config.getParameters(), config.getPagination());
            case EXECUTE_PARAMETERS_FILTERS_PAGINATION:
                return instance.execute(config.getParameters(), config.getFilters(), config.getPagination());
            case GET_COUNTED_DATA_PARAMETERS_PAGINATION:
                return instance.getCountedData(config.getParameters(), config.getPagination());
            case GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION:
                return instance.getCountedData(config.getParameters(), config.getFilters(), config.getPagination());
            // A DataSourceExecutionMethod constant with no case above ends here, so a new constant
            // needs its own branch.
            default:
                throw new UnsupportedOperationException();
        }
    }

    @SneakyThrows
    @Instrumentation.TraceEntry(timer = "Getting datasource result from cache",
                message = "Getting datasource result from cache [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResultFromCache(GlowrootDataSourceMetadata dataSourceMetadata,
                                                                  DataSourceExecutionConfig config) {
        return resultCache.get(config);
    }

    /**
     * Writes go straight to the instance and leave resultCache as it is; cached reads are renewed
     * only when their entries expire.
     */
    public void save(Map<String, Object> data) {
        saveWithTrace(glowrootMetadata(), data);
    }

    @Instrumentation.TraceEntry(timer = "Saving datasource data",
                                message = "Saving datasource data [{{0.id}}]")
    private void saveWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.save(data);
    }

    public void update(Map<String, Object> data) {
        updateWithTrace(glowrootMetadata(), data);
    }

    @Instrumentation.TraceEntry(timer = "Updating datasource data",
                                message = "Updating datasource data [{{0.id}}]")
    private void updateWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.update(data);
    }

    public void delete(Map<String, Object> data) {
        deleteWithTrace(glowrootMetadata(), data);
    }

    @Instrumentation.TraceEntry(timer = "Deleting datasource data",
                                message = "Deleting datasource data [{{0.id}}]")
    private void deleteWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.delete(data);
    }

    @Override
    public Set<DataSourceParameter> getInputParameters() {
        return instance.getInputParameters();
    }

    @Override
    public Set<DataSourceParameter> getOutputParameters() {
        return instance.getOutputParameters();
    }

    /**
     * With a null or empty replacement string, the same object comes back unchanged. Otherwise
     * each row is copied into a new HashMap, and every ";" in a String value is replaced: "a;b;c"
     * with "," becomes "a,b,c". Other values are copied as they are, and total is kept.
     */
    private CountedResult<Map<String, Object>> replaceSemicolon(CountedResult<Map<String, Object>> data){
        String replaceSemicolonsChar = instance.getReplaceSemicolonsChar();
        if(StringUtils.isEmpty(replaceSemicolonsChar)){
            return data;
        }
        List<Map<String,Object>> convertedData = new ArrayList<>();
        data.getData().forEach(rowData -> {
            Map<String,Object> convertedMap = new HashMap<>();
            rowData.forEach((k, v) ->{
                if ( v instanceof String){
                    convertedMap.put(k, v.toString().replace(";",replaceSemicolonsChar));
                }else{
                    convertedMap.put(k,v);
                }
            });
            convertedData.add(convertedMap);
        });

        CountedResult<Map<String, Object>> convertedCountedResult = new CountedResult<>();
        convertedCountedResult.setData(convertedData);
        convertedCountedResult.setTotal(data.getTotal());

        return convertedCountedResult;
    }

    /**
     * Built fresh on each call, so the trace id matches the instance's current data source id.
     */
    private GlowrootDataSourceMetadata glowrootMetadata() {
        return new GlowrootDataSourceMetadata(instance);
    }

    /**
     * Carries only the data source id, which the trace messages read through the Lombok getter.
     */
    @Getter
    private static class GlowrootDataSourceMetadata {

        private String id;

        public GlowrootDataSourceMetadata(AbstractDataSourceInstance instance) {
            this.id = instance.getDataSourceId();
        }

    }
}
