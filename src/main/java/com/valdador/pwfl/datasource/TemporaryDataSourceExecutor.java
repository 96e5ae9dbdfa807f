/*
 * Evaluates a data source declaration and keeps the resulting instance in an in-memory cache under
 * a random UUID, so later requests can change or read that instance by key. executeDataSource must
 * be called first, and its returned UUID is then passed to executeDataSourceModification,
 * getDataSourceData and removeDataSource. Each cache entry pairs the instance with the parameters
 * of its last READ operation, and getDataSourceData queries with those parameters. An entry that
 * goes thirty minutes without being touched drops out of the cache, and calls with its UUID then
 * raise DataSourceCacheExpiredException.
 */
package com.valdador.pwfl.datasource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.rest.TemporaryDataSource;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemporaryDataSourceExecutor {

    @Autowired
    private WorkflowComponentRegistry registry;
    @Autowired
    private DataSourceEvaluator evaluator;
    /**
     * expireAfterAccess counts lookups through getIfPresent as well as put, so an entry that keeps
     * being used stays alive, while invalidate removes it at once.
     */
    private Cache<String, TemporaryDataSourceCache> dataSourceCache = CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).build();

    public TemporaryDataSource executeDataSource(DataSourceDeclaration declaration) {
        DataSourceInstance instance = evaluator.call(declaration);
        // Cache instance
        String uuid = UUID.randomUUID().toString();
        dataSourceCache.put(uuid, new TemporaryDataSourceCache(instance));

        // The operations in the DTO come from the registered component that matches the
        // declaration's type, not from the declaration itself.
        InvocableDataSource component = registry.getDataSource(declaration.getType());
        DataSourceDeclarationDto declarationDto = new DataSourceDeclarationDto(declaration);
        declarationDto.setOperations(component.getOperations());

        DataSourceDto dataSource = new DataSourceDto(declarationDto, instance.getInputParameters(), instance.getOutputParameters());
        return new TemporaryDataSource(uuid, dataSource);
    }

    public void executeDataSourceModification(String uuid, DataSourceOperation operation, Map<String, String> parameters) {
        // An unknown, expired or removed UUID all end up here as the same exception.
        TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
        if (cache == null) {
            throw new DataSourceCacheExpiredException(uuid);
        }

        // INSERT, UPDATE and DELETE act on the cached instance immediately, passing a read-only
        // view of the parameters. READ only stores the parameters for later getDataSourceData
        // calls.
        switch (operation) {
            case INSERT:
                cache.getDataSource().save(Collections.unmodifiableMap(parameters));
                break;
            case UPDATE:
                cache.getDataSource().update(Collections.unmodifiableMap(parameters));
                break;
            case DELETE:
                cache.getDataSource().delete(Collections.unmodifiableMap(parameters));
                break;
            case READ:
                cache.setParameters(parameters);
                break;
        }
    }

    public CountedResult<Map<String, Object>> getDataSourceData(String uuid, Pagination pagination) {
        TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
        if (cache == null) {
            throw new DataSourceCacheExpiredException(uuid);
        }

        // Until a READ operation has stored parameters, the parameters field is null, and that
        // null is what gets passed.
        return cache.getDataSource().getCountedData(cache.getParameters(), pagination);
    }

    public void removeDataSource(String uuid) {
        dataSourceCache.invalidate(uuid);
    }

    @Data
    class TemporaryDataSourceCache {

        private DataSourceInstance dataSource;
        private Map<String, String> parameters;

        public TemporaryDataSourceCache(DataSourceInstance dataSource) {
            this.dataSource = dataSource;
        }
    }
}
