package com.valdador.pwfl.datasource;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
@Transactional
@Provides(DataSourceService.class)
public class DataSourceServiceImpl extends BaseFinderImpl<DataSourceDeclaration, String, DataSourceDeclarationDao> implements DataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);
    
    @Autowired
    private DataSourceEvaluator evaluator;
    
    
    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }
    
    /**
     * Unbounded, with no expiry: an entry stays until one of the invalidate calls removes it. The
     * loader reads evaluator only when it runs, so it is safe that the field is injected after
     * this cache is built.
     */
    private LoadingCache<String, DataSourceCacheValue> dataSourceCache = CacheBuilder.newBuilder()
            .build(
                    new CacheLoader<String, DataSourceCacheValue>() {
                        @Override
                        public DataSourceCacheValue load(String declarationId) {
                            DataSourceDeclaration declaration = getDeclaration(declarationId);
                            if (declaration == null) {
                                // A missing declaration makes the load fail, so nothing is cached
                                // and getDataSource returns null.
                                throw new RuntimeException();
                            }
                            
                            return new DataSourceCacheValue(evaluator.call(declaration), declaration.getType());
                        }
                    });
    
    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        try {
            return dataSourceCache.get(declarationId).getInstance();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void addDeclaration(DataSourceDeclaration dataSource) {
        dao.save(dataSource);
    }

    @Override
    public void updateDeclaration(DataSourceDeclaration dataSource) {
        dao.merge(dataSource);
        // The old instance is dropped after the merge so the next get evaluates the updated
        // declaration, and again after commit, since another thread may have loaded the old one.
        final String declarationId = dataSource.getId();
        dataSourceCache.invalidate(declarationId);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    dataSourceCache.invalidate(declarationId);
                }
            });
        }
    }

    @Override
    public void removeDeclaration(DataSourceDeclaration dataSourceDeclaration) {
        dao.delete(dataSourceDeclaration);
        // Drops the instance so a removed declaration cannot still be served from the cache.
        dataSourceCache.invalidate(dataSourceDeclaration.getId());
    }
    
    @Override
    public DataSourceDeclaration getDeclaration(String declarationId) {
        return dao.get(declarationId);
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations() {
        return dao.getAll();
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations(String type) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        dc.add(Restrictions.eq("type", type));
        return findByCriteria(dc);
    }

    public CountedResult<DataSourceDeclaration> getDeclarations(Pagination pagination) {
        // A null filter means no restriction, so all declarations are paged.
        return getDeclarations(null, pagination);
    }

    @Override
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }
    
    @Override
    public void invalidateDatasource(String dataSourceType) {
        // Keys are collected first and invalidated afterwards, so the cache is not changed while
        // its map view is being streamed.
        List<String> toInvalidate = dataSourceCache.asMap().entrySet()
            .stream()
            .filter(entry -> entry.getValue().getDataSourceType().equals(dataSourceType))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        toInvalidate.forEach(key -> dataSourceCache.invalidate(key));
    }
}
