/*
 * Manages system parameters: Hibernate stores them, a bounded cache serves reads, and Shark's live
 * properties plus, when the elastic feature is on, index settings mirror the changes. At startup
 * init fills the cache with every parameter of every category; later misses load one parameter in
 * its own transaction. The write paths create, update, updateValue and updateComboValues check the
 * hidden-parameter permission, write the database, refresh the cache entry and push the value to
 * Shark. delete instead invalidates the entry and removes a category left empty. getParameter
 * reads only through the cache and turns any failure into null.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemParamterDao;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.administration.configuration.exception.UnauthorizedHiddenSystemParameterException;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.util.context.ContextNotActiveException;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("systemParameterService")
@Provides(SystemParameterService.class)
public class SystemParameterServiceImpl implements SystemParameterService {

    private static final Logger log = LoggerFactory.getLogger(
            SystemParameterServiceImpl.class);

    /**
     * This is the only user name allowed to modify hidden parameters, and also the name assumed
     * when no user context is active or the context has no user.
     */
    public static final String HIDDEN_PARAMS_USER = "admin";

    /**
     * Maximum number of parameters the cache is configured to hold; a key not in the cache is
     * fetched through the load function on the next get.
     */
    private static final long MAX_CACHE_SIZE = 1000;

    @Autowired
    private SystemParamterDao dao;

    @Autowired
    private SystemParameterFinder finder;

    @Autowired
    private SessionFactory factory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private Experimental experimental;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Keyed by parameter key and created in init, so every method that touches it needs init to
     * have run first.
     */
    private PlusWorkflowCache<String, SystemParameter> parameterCache;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<String, SystemParameter> cacheConfig = DefaultCacheConfig.<String, SystemParameter>builder()
                .maximumSize(MAX_CACHE_SIZE)
                .loadFunction(this::getParameterTransactional)
                .build();
        parameterCache = cacheFactory.createCache(SystemCacheId.SYSTEM_PARAMETER_CACHE, cacheConfig);
        // The preload runs inside a Hibernate session so each category's parameter collection can
        // be read. Each cached parameter has its waiting-for-restart flag cleared, since the
        // process has just started.
        transactionWrapper.doInHibernateTransaction((Session session) ->
                finder.getAllCategories().stream()
                        .flatMap(category -> category.getSystemParameters().stream())
                        .forEach(parameter -> {
                            parameterCache.put(parameter.getKey(), parameter);
                            parameter.setWaitingForRestart(false);
                        }));
    }

    @Override
    @Transactional
    public void create(SystemParameter parameter) throws SystemParameterAlreadyExists {
        final String key = parameter.getKey();
        final DetachedCriteria criteria = DetachedCriteria.forClass(SystemParameter.class);
        criteria.add(Restrictions.eq("key", key));
        // Existence is checked by counting rows with the key, so a duplicate fails with
        // SystemParameterAlreadyExists before the permission check or any write.
        final long count = dao.countByCriteria(criteria);
        if (count > 0) {
            throw new SystemParameterAlreadyExists("System Parameter \"" + key + "\" already exists");
        } else {
            validateHiddenParameterPermission(parameter);
            // The category is looked up by key so the parameter points at the stored category; if
            // none is found, the category object the caller supplied is left in place.
            Category category = finder.findCategory(parameter.getCategory().getKey());
            if (category != null) {
                parameter.setCategory(category);
            }
            factory.getCurrentSession().persist(parameter);
            // Password values never reach the log; every other type logs its value.
            if(parameter.getParameterType() != ParameterType.PASSWORD) {
                log.info("Parameter \"" + key + "\" created, value: "+ parameter.getValue());
            } else {
                log.info("Parameter \"" + key + "\" created, value: <SECURED>");
            }
            parameterCache.put(key, parameter);
            log.info("Parameter \""+key+"\" cached");
            // Shark is synced after caching; only keys Shark already holds change, so a new key
            // does not reach Shark.
            updateSharkProperties(key, parameter.getValue());
        }
    }

    @Override
    @Transactional
    public void update(SystemParameter parameter) {
        final String key = parameter.getKey();
        Object value = parameter.getValue();

        validateHiddenParameterPermission(parameter);

        // The caller's object is written and then becomes the cache entry, so later getParameter
        // calls return this same instance.
        dao.update(parameter);
        if(parameter.getParameterType() != ParameterType.PASSWORD) {
            log.info("Parameter \"" + key + "\" updated, value: " + value);
        } else {
            log.info("Parameter \"" + key + "\" updated, value: <SECURED>");
        }

        parameterCache.put(parameter.getKey(), parameter);
        log.info("Parameter \""+key+"\" cached");

        updateSharkProperties(key, parameter.getValue());

        // The raw value is passed on, not its text, because the elastic branches cast it to Long.
        updateIfElasticParam(key, value);
    }

    private void updateIfElasticParam(String key, Object value) {
        try {
            // Without the ELASTIC feature, no index is touched.
            if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
                return;
            }
            // Only three keys trigger an index change, and each applies the new value to all
            // indexes. The value must be a Long, or the cast throws ClassCastException, which the
            // catch below does not cover.
            if (DefinedSystemParameter.byKey(key).equals(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW)) {
                ProcessIndexingRepository processIndexingRepository =
                        SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMaxResultWindowForAllIndexes((Long) value);
            } else if (DefinedSystemParameter.byKey(key).equals(DefinedSystemParameter.ELASTIC_MAX_INNER_RESULT_WINDOW)) {
                ProcessIndexingRepository processIndexingRepository =
                        SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMaxInnerResultWindowForAllIndexes((Long) value);
            } else if (DefinedSystemParameter.byKey(key).equals(DefinedSystemParameter.ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT)) {
                ProcessIndexingRepository processIndexingRepository =
                        SpringContext.getBean(ProcessIndexingRepository.class);
                processIndexingRepository.updateMappingTotalFieldsLimitForAllIndexes((Long) value);
            }
        } catch (IllegalArgumentException ex) {
            return;
        }
    }

    @Transactional
    public boolean updateComboValues(SystemParameter parameter, List<ComboValue> newCombos) {
        // Only COMBOBOX parameters carry combo values; any other type is rejected before anything
        // changes.
        if (parameter.getParameterType() != ParameterType.COMBOBOX) {
            throw new IllegalArgumentException("Parameter [" + parameter.getKey() + "] is not the type of COMBOBOX");
        }

        List<ComboValue> currentCombos = parameter.getComboValues();

        // filterToDelete also edits the parameter's combo list in place, so the update that
        // follows saves the merged list.
        List<ComboValue> toDelete = filterToDelete(currentCombos, newCombos);
        deleteCombos(toDelete);
        update(parameter);
        // The entry that update just cached is dropped so the next get reloads the parameter with
        // its stored combo values.
        parameterCache.invalidate(parameter.getKey());

        //If the new combo values don't contain the current value, switch to the first of them
        if (!containsValue(newCombos, parameter.getValueString())) {
            // This falls back to the first new combo value, so newCombos must be non-empty here or
            // get(0) throws IndexOutOfBoundsException; the second update caches the parameter
            // again.
            String newComboParamValue = newCombos.get(0).getValue();
            parameter.setValue(newComboParamValue);
            log.info("Updating system parameter \"" + parameter.getKey() + "\"");
            this.update(parameter);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Combos are matched by id. For example, current ids 1, 2 and 3 with new combos of ids 2 and
     * null give toDelete [1, 3], and the current list becomes [2, new combo], keeping its own
     * instance for id 2. Old combos need non-null ids because getId().equals is called on them.
     */
    private List<ComboValue> filterToDelete(List<ComboValue> currentCombos, List<ComboValue> newCombos) {
        //delete   combo values that are not contained in newCombos
        List<ComboValue> toDelete = currentCombos.stream()
                .filter(oldCombo ->
                        !newCombos.stream()
                                .filter(newCombo -> oldCombo.getId().equals(newCombo.getId()))
                                .findFirst().isPresent()
                )
                .collect(Collectors.toList());

        currentCombos.removeAll(toDelete);

        //add to old object's combo collection new instances of ComboValue that have not hibernate id
        for (ComboValue newCombo : newCombos) {
            if (newCombo.getId()==null) { currentCombos.add(newCombo); }
        }

        return toDelete;
    }

    private void deleteCombos(List<ComboValue> values) {
        Session session = factory.getCurrentSession();
        for (ComboValue combo : values) {
            log.info("Deleting combo value {}", combo.getValue());
            // Each removed combo is deleted in the current session, which needs the transaction
            // that the calling @Transactional method opened.
            session.delete(combo);
        }
    }

    @Transactional
    public void delete(final String parameterKey) throws SystemParameterNotExists {
        final SystemParameter systemParameter = dao.findOneByProperty("key",
                parameterKey, "category");
        if (systemParameter == null) {
            throw new SystemParameterNotExists("Not found System Parameter " + parameterKey);
        }
        // A non-removable parameter fails with a plain RuntimeException before the permission
        // check or any write.
        if (!systemParameter.isRemovable()) {
            throw new RuntimeException("Cannot remove parameter \"" + parameterKey + "\"");
        }
        validateHiddenParameterPermission(systemParameter);

        // The category key is read before deletion because it is needed afterwards to check
        // whether the category still has parameters.
        final String categoryKey = systemParameter.getCategory().getKey();
        dao.delete(systemParameter);
        log.info("Parameter \"" + parameterKey + "\" removed");
        final List<SystemParameter> params = finder.findByCategory(categoryKey, "systemParameters");
        // A category whose last parameter was just deleted is removed as well.
        if (params.isEmpty()) {
            deleteCategory(categoryKey);
            log.info("Category \"" + categoryKey + "\" removed");
        }
        parameterCache.invalidate(systemParameter.getKey());
        log.info("Parameter \"" + parameterKey + "\" removed from cache");
    }

    private void validateHiddenParameterPermission(final SystemParameter systemParameter) {
        String userName = HIDDEN_PARAMS_USER;
        try {
            UserInfo user = UserContext.current().getUser();
            // A context without a user keeps the admin default, and so does an inactive context,
            // whose exception is caught below.
            userName = (user != null) ? user.getUserName() : userName;
        } catch (ContextNotActiveException ignore) {}

        // For example, a user named operator may edit visible parameters but gets
        // UnauthorizedHiddenSystemParameterException on a hidden one; admin, or a call with no
        // user context, passes.
        boolean canEditHiddenParameters = userName.equals(HIDDEN_PARAMS_USER);
        if(! canEditHiddenParameters && systemParameter.isHidden()) {
            throw new UnauthorizedHiddenSystemParameterException(
                    String.format("User [%s] has no permission to modify hidden parameters", userName)
            );
        }
    }

    @Transactional
    void deleteCategory(String categoryKey) {
        Session session = factory.getCurrentSession();
        Criteria criteria = session.createCriteria(Category.class);
        criteria.add(Restrictions.eq("key", categoryKey));
        // uniqueResult throws if more than one category shares the key; deleting here relies on
        // the session from the caller's transaction.
        Category category = (Category)criteria.uniqueResult();
        session.delete(category);
    }

    private SystemParameter getParameterTransactional(String key) {
        // This runs as the cache load function, which may be invoked outside any Spring
        // transaction, so it opens its own with the Hibernate transaction manager.
        TransactionTemplate transaction = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        return transaction.execute(new TransactionCallback<SystemParameter>() {
            @Override
            public SystemParameter doInTransaction(TransactionStatus status) {
                DetachedCriteria criteria = DetachedCriteria.forClass(SystemParameter.class);
                criteria.add(Restrictions.eq("key", key));
                // DISTINCT_ROOT_ENTITY collapses duplicate root rows that joined collections can
                // produce, leaving one parameter per key.
                criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
                return dao.findOne(criteria);
            }
        });
    }

    @Override
    public SystemParameter getParameter(String key) {
        try {
            // A miss loads through getParameterTransactional. Any exception, including one from
            // the load, is logged at info level and returns null, so null means either absent or
            // unreadable.
            return parameterCache.get(key);
        } catch (Exception ex) {
            log.info("Problem with reading parameter \"" + key + "\" from cache. " + ex.getMessage());
            return null;
        }
    }

    @Override
    @Transactional
    public boolean updateValue(String newDtoValue, SystemParameter systemParameter) {
        Boolean nullParam = systemParameter.isNull();
        boolean shouldUpdate = false;

        // Empty text is treated as null, so clearing a field stores null.
        newDtoValue = StringUtils.defaultIfEmpty(newDtoValue, null);
        if(systemParameter.getParameterType() == ParameterType.COMBOBOX) {
            // A combo parameter changes only to a listed combo value that differs from the current
            // one; unlisted text is ignored and the method returns false.
            if (containsValue(systemParameter.getComboValues(), newDtoValue)
                    && !systemParameter.getValueString().equals(newDtoValue)) {
                shouldUpdate = true;
            }
        } else if(nullParam) {
            // A parameter with no value changes only if the new text is non-empty.
            if (StringUtils.isNotEmpty(newDtoValue)) {
                shouldUpdate = true;
            }
        } else {
            // The comparison is on text: a current Long 30 with new "30" leaves the parameter
            // untouched, while "" becomes null and replaces it.
            if (!systemParameter.getValue().toString().equals(newDtoValue)) {
                shouldUpdate = true;
            }
        }
        if (shouldUpdate) {
            systemParameter.setValue(newDtoValue);
            // The restart flag is recomputed from the parameter definition each time the value
            // changes.
            systemParameter.setWaitingForRestart(DefinedSystemParameter.doesNeedRestart(systemParameter.getKey()));
            log.info("Updating system parameter \"" + systemParameter.getKey() + "\"");
            update(systemParameter);
        }
        return shouldUpdate;
    }

    private boolean containsValue(List<ComboValue> newComboValues, String currentValue) {
        // This is an exact, case-sensitive match on each combo's value; a null current value never
        // matches.
        return newComboValues.stream()
                .filter(comboValue -> comboValue.getValue().equals(currentValue))
                .findFirst().isPresent();
    }

    private void updateSharkProperties(final String key, Object value) {
        try {
            // A null value is pushed to Shark as empty text.
            String textValue = "";
            if (value != null) {
                textValue = value.toString();
            }

            final Properties props = getGenuineSharkProperties();

            // replace only changes the value of a key that is already present
            props.replace(key, textValue);
        } catch (Exception ex) {
            log.error("Cannot put parameter " + key + " to Shark properties", ex);
        }
    }

    // reads Shark's own properties field by reflection, so changes to it affect Shark's configuration
    private Properties getGenuineSharkProperties() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there rather than in a superclass; any reflection failure is logged by the caller.
        final Shark shark = Shark.getInstance();
        final Field properties = shark.getClass().getDeclaredField("properties");
        properties.setAccessible(true);
        return (Properties) properties.get(shark);
    }
}
