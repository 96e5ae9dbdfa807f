/*
 * Stores, updates, removes and queries data source declarations through the DAO, and hands out
 * evaluated instances. Instances are evaluated lazily by DataSourceEvaluator and kept in an
 * in-memory cache keyed by declaration id, together with their type so that all instances of one
 * type can be dropped at once. Adds and updates validate the declaration first. Updates and
 * removals evict the cached instance and delete a category once no other declaration remains in
 * it.
 */
package com.valdador.pwfl.datasource;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.dao.DataSourceCategory;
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

import javax.annotation.PostConstruct;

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
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private DataSourceCategoryService dataSourceCategoryService;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowCache<String, DataSourceCacheValue> dataSourceCache;

    /**
     * Setter injection fills the dao field inherited from BaseFinderImpl.
     */
    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }

    /**
     * Runs after injection because it needs cacheFactory; until then dataSourceCache is null. Only
     * a load function is configured.
     */
    @PostConstruct
    private void init() {
        InMemoryCacheConfig<String, DataSourceCacheValue> cacheConfig = InMemoryCacheConfig.<String, DataSourceCacheValue>builder()
                .loadFunction(this::loadDataSourceCacheValue).build();
        this.dataSourceCache = cacheFactory.createInMemoryCache(SystemCacheId.DATA_SOURCE_CACHE, cacheConfig);
    }

    /**
     * Cache load function: an unknown id throws, so nothing is cached for it. Otherwise the
     * declaration is evaluated once and stored with its type for invalidateDatasource.
     */
    private DataSourceCacheValue loadDataSourceCacheValue(String declarationId) {
        DataSourceDeclaration declaration = this.getDeclaration(declarationId);
        if (declaration == null) {
            throw new RuntimeException();
        }
        return new DataSourceCacheValue(evaluator.call(declaration), declaration.getType());
    }

    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        // Any loading failure, such as an unknown id or an unregistered type, is logged and
        // returned as null, so callers must handle null.
        try {
            return dataSourceCache.get(declarationId).getInstance();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void addDeclaration(DataSourceDeclaration declaration) {
        // Validation comes before saving, so a declaration that fails it is never persisted.
        validateDataSource(declaration);
        dao.save(declaration);
    }

    @Override
    public void updateDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        // The stored version is read before the merge, so the category comparison sees the old
        // state. The id must already exist, because shouldCheckForCategoryRemoval dereferences the
        // old declaration.
        DataSourceDeclaration oldDeclaration = this.getDeclaration(declaration.getId());
        if (shouldCheckForCategoryRemoval(declaration, oldDeclaration)) {
            deleteCategoryIfEmpty(oldDeclaration);
        }
        dao.merge(declaration);
        // Drops the cached instance so the next getDataSource re-evaluates the updated
        // declaration, and again after commit, since another thread may have loaded the old one.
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

    /**
     * Deletes first, then cleans up the category, then evicts the cached instance; declarations
     * without a category skip the cleanup.
     */
    public void removeDeclaration(DataSourceDeclaration declaration) {
        dao.delete(declaration);
        if (declaration.getCategory() != null) {
            deleteCategoryIfEmpty(declaration);
        }
        dataSourceCache.invalidate(declaration.getId());
    }

    /**
     * True only when the old declaration had a category and the new one has none or a different
     * one: moving from A to B checks A, while keeping A or gaining a first category does not.
     */
    private boolean shouldCheckForCategoryRemoval(DataSourceDeclaration declaration, DataSourceDeclaration oldDeclaration) {
        //Sprawdzenie czy istnaiala juz grupa
        if (oldDeclaration.getCategory() == null) {
            return false;
        }
        //Sprawdzenie czy nowa wersja zeruje grupe
        if (declaration.getCategory() == null) {
            return true;
        }
        //Sprawdzenie czy nowa grupa jest inna niz stara
        return !oldDeclaration.getCategory().getId().equals(declaration.getCategory().getId());
    }

    /**
     * Loads the category with its dataSourceDeclarations and deletes it when every listed
     * declaration has this id. A category listing only this declaration, or nothing once it is
     * gone, is deleted; one listing any other declaration stays.
     */
    private void deleteCategoryIfEmpty(DataSourceDeclaration declaration) {
        List<DataSourceDeclaration> dataSourceDeclarations =
                dataSourceCategoryService.get(declaration.getCategory().getId(), "dataSourceDeclarations").getDataSourceDeclarations();
        boolean shouldDelete = dataSourceDeclarations.stream()
                .allMatch(dataSourceDeclaration -> dataSourceDeclaration.getId().equals(declaration.getId()));
        if (shouldDelete) {
            dataSourceCategoryService.delete(declaration.getCategory().getId());
        }
    }

    public DataSourceDeclaration getDeclaration(String declarationId) {
        return dao.get(declarationId);
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations() {
        return dao.getAll();
    }

    /**
     * Matches the type property exactly.
     */
    public List<DataSourceDeclaration> getDeclarations(String type) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        dc.add(Restrictions.eq("type", type));
        return findByCriteria(dc);
    }

    public CountedResult<DataSourceDeclaration> getDeclarations(Pagination pagination) {
        return getDeclarations(null, pagination);
    }

    /**
     * Null filters add no restriction, so all declarations are counted and paged.
     */
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }

    /**
     * Keys are collected first and evicted afterwards, so the cache's map view is not changed
     * while it is streamed. With two cached declarations of type T and one of type U,
     * invalidateDatasource("T") evicts the two.
     */
    @Override
    public void invalidateDatasource(String dataSourceType) {
        List<String> toInvalidate = dataSourceCache.asMap().entrySet().stream()
                .filter(entry -> entry.getValue().getDataSourceType().equals(dataSourceType))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        toInvalidate.forEach(key -> dataSourceCache.invalidate(key));
    }

    /**
     * Stops at the first failure, in this order: forbidden characters in the id, forbidden
     * characters in output column ids, an unregistered type, then the type's own validator.
     */
    private void validateDataSource(DataSourceDeclaration dataSource) {
        String id = dataSource.getId();
        // Any of these anywhere in the id rejects it; for example, "orders/open" fails on "/".
        List<String> invalidUrlCharacters = Arrays.asList("?", "/", "#", ":", "[", "]", "@", "\\");

        if (invalidUrlCharacters.stream().anyMatch(id::contains)) {
            throw new DataSourceValidateException(MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_zrodla_danych",
                    String.join(", ", invalidUrlCharacters)));
        }

        List<String> invalidIdCharacters = Arrays.asList("[", ".");

        // This parameter is cast to a list of ParameterValue. Only STRING-typed entries are
        // checked, and one such as "customer.name" is rejected for its ".".
        if (dataSource.getParameter("queryResultColumnsId") != null) {
            List<ParameterValue> outParams = (List) dataSource.getParameter("queryResultColumnsId").getValue();

            for (ParameterValue param : outParams) {
                if (param.getType().equals(Types.STRING) && invalidIdCharacters.stream().anyMatch(param.getValue().toString()::contains)) {
                    throw new DataSourceValidateException(MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_parametrow_wyjsciowych",
                            String.join(", ", invalidIdCharacters)));
                }
            }
        }

        InvocableDataSource invocableDataSource = componentRegistry.getDataSource(dataSource.getType());
        if (invocableDataSource == null) {
            throw new ComponentNotRegisteredException("Declared data source [" + dataSource.getType() + "] is not registered.");
        }
        // A validator is optional per data source type; without one, only the checks above apply.
        Optional<DataSourceValidator> validator = invocableDataSource.getValidator();
        if (validator.isPresent()) {
            validator.get().validate(dataSource);
        }
    }
}
