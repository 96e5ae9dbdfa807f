package com.valdador.pwfl.datasource;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
public class DataSourceServiceImpl extends BaseFinderImpl<DataSourceDeclaration, String, DataSourceDeclarationDao>
                            implements DataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    @Autowired
    private DataSourceEvaluator evaluator;

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }

    /**
     * The cache is built with no size or time limit, so an entry stays until one of the invalidate
     * calls removes it.
     */
    private LoadingCache<String, DataSourceCacheValue> dataSourceCache =
                CacheBuilder.newBuilder()
                            .build(new CacheLoader<String, DataSourceCacheValue>() {
                                @Override
                                public DataSourceCacheValue load(String declarationId) {
                                    DataSourceDeclaration declaration = getDeclaration(declarationId);
                                    // An unknown id makes the load fail, and getDataSource turns
                                    // that into null. Guava does not cache failed loads, so a
                                    // declaration added later still loads normally.
                                    if(declaration == null) {
                                        throw new RuntimeException();
                                    }
                                    return new DataSourceCacheValue(evaluator.call(declaration), declaration.getType());
                                }
                            });

    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        // Any failure, from an unknown id to an error while evaluating, is logged and reaches the
        // caller only as null.
        try {
            return dataSourceCache.get(declarationId).getInstance();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void addDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        dao.save(declaration);
    }

    @Override
    public void updateDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        dao.merge(declaration);
        // Dropping the entry makes the next getDataSource evaluate the merged declaration instead
        // of returning the old instance. It is dropped again after commit, since another thread may
        // have loaded the old committed declaration in the meantime.
        final String declarationId = declaration.getId();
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
    public void removeDeclaration(DataSourceDeclaration declaration) {
        dao.delete(declaration);
        dataSourceCache.invalidate(declaration.getId());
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
        // A null filter adds no restriction, so this pages over all declarations.
        return getDeclarations(null, pagination);
    }

    @Override
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        if(filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }

    @Override
    public void invalidateDatasource(String dataSourceType) {
        // Keys are collected first and invalidated afterwards, so the cache is not changed while
        // its map view is being streamed.
        List<String> toInvalidate = dataSourceCache.asMap().entrySet().stream()
                .filter(entry -> entry.getValue().getDataSourceType().equals(dataSourceType))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        toInvalidate.forEach(key -> dataSourceCache.invalidate(key));
    }

    private void validateDataSource(DataSourceDeclaration dataSource) {
        String id = dataSource.getId();
        // Characters reserved in URLs are rejected in the id, so for example "orders/1" fails.
        List<String> invalidUrlCharacters = Arrays.asList("?", "/", "#", ":", "[", "]", "@", "\\");
        if(invalidUrlCharacters.stream().anyMatch(id::contains)) {
            throw new DataSourceValidateException(
                    MessageHelper.getMessage(
                            "Uzyto_niedozwolonych_znakow_w_id_zrodla_danych", new Object[] { String.join(", ", invalidUrlCharacters) })
            );
        }

        // Only String-typed output column ids are checked, so an id such as "a.b" or "x[0]" is
        // rejected.
        List<String> invalidIdCharacters = Arrays.asList("[", ".");
        if(dataSource.getParameter("queryResultColumnsId") != null) {
            // This assumes the parameter always holds a list of ParameterValue.
            List<ParameterValue> outParams = (List<ParameterValue>) dataSource.getParameter("queryResultColumnsId").getValue();
            for (ParameterValue param : outParams) {
                if(param.getType().equals(Types.STRING) && invalidIdCharacters.stream().anyMatch(param.getValue().toString()::contains)) {
                    throw new DataSourceValidateException(
                            MessageHelper.getMessage(
                                    "Uzyto_niedozwolonych_znakow_w_id_parametrow_wyjsciowych", new Object[] { String.join(", ", invalidIdCharacters) })
                    );
                }
            }
        }

        // The type-specific validator runs only after the generic id and column checks have
        // passed.
        InvocableDataSource invocableDataSource = componentRegistry.getDataSource(dataSource.getType());
        if (invocableDataSource == null) {
            throw new ComponentNotRegisteredException("Declared data source ["
                    + dataSource.getType() + "] is not registered.");
        }
        Optional<DataSourceValidator> validator = invocableDataSource.getValidator();
        if (validator.isPresent()) {
            validator.get().validate(dataSource);
        }
    }
}
