/*
 * Keeps data chooser results in memory through one instance created when the class loads. Rows
 * that passed are stored per chooser key. Rows found invalid are grouped per activity id so that
 * one activity can be cleared at once. The variables a declaration's parameters use are remembered
 * per package, version, process definition and variable. Keys are built at put time from
 * declaration context or parameters, and at lookup from a DataChooserToValidate; both paths reduce
 * criteria the same way so that lookups hit.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import com.valdador.pwfl.component.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataChooserCache {

    private final Cache<DataChooserKey, DataChooserResults> cache;
    private final Cache<DataChooserCriteriaKey, List<String>> dataChooserCriteriaCache;
    private final Cache<String, ConcurrentMap<DataChooserKey,DataChooserResults>> invalidValuesCache;


    private static DataChooserCache instance = new DataChooserCache();

    private DataChooserCache() {
        // Both size-bounded caches share one limit, counted in rows by their weighers rather than
        // in entries, and one expiry in seconds after the last write.
        long max = SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_LIMIT);
        long expire = SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_EXPIREAFTER);

        this.cache = CacheBuilder.newBuilder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(expire, TimeUnit.SECONDS)
                .weigher(new DataChooserResultsWeighter())
                .build();

        this.invalidValuesCache = CacheBuilder.newBuilder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(expire, TimeUnit.SECONDS)
                .weigher(new InvalidDataChooserResultsWeighter())
                .build();

        // This cache has no size bound, so entries leave only after a day. Its key ignores the
        // declaration, so the first declaration loaded for a key is the one reused.
        this.dataChooserCriteriaCache = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.DAYS)
                .build();
    }

    public static DataChooserCache get() {
        return instance;
    }

    /**
     * Returns the cached list itself, or null on a miss or after expiry; rows appended later by
     * put show up in it.
     */
    public List<Map<String, String>> get(DataChooserToValidate dataChooser) {
        DataChooserResults results = cache.getIfPresent(DataChooserKey.of(dataChooser));
        return results != null ? results.getResults() : null;
    }

    public List<Map<String, String>> getInvalidValues(DataChooserToValidate dataChooser) {
        // The lookup has two levels, the activity's group and then the chooser key within it; a
        // miss at either level gives null.
        ConcurrentMap<DataChooserKey,DataChooserResults> activityCache = invalidValuesCache.getIfPresent(dataChooser.getActivityId());
        if(activityCache == null ) return null;

        DataChooserResults results = activityCache.get(DataChooserKey.of(dataChooser));
        return results != null ? results.getResults() : null;
    }

    @SneakyThrows
    public List<String> getDataChooserCriteria(String variableId, String packageId, String packageVersion, String processDefId, DataChooserDeclaration declaration) {
        DataChooserCriteriaKey key = new DataChooserCriteriaKey(packageId, packageVersion, processDefId, variableId);
        // On a miss the variables are collected and stored; a checked failure from the loader is
        // rethrown unchecked through SneakyThrows.
        return dataChooserCriteriaCache.get(key, () -> declaration.collectVariablesUsedInParameters());
    }

    /**
     * Method to put DataChooser's data into cache.
     *
     * @param dataChooserId
     * @param declaration
     * @param contextMap
     * @param records List with results fetched from DC
     */
    public void put(String dataChooserId, DataChooserDeclaration declaration, ActivityContextMap contextMap, List<Map<String, String>> records) {
        Map<String, String> criteria = collectDataChoosersCriteria(dataChooserId, declaration, contextMap);
        // Custom keys are always empty here, so a DataChooserToValidate without a component
        // declaration finds this entry only when its own custom keys are empty too.
        put(dataChooserId, contextMap.getActivityId(), criteria, new HashMap(), records);
    }

    /**
     * Reads the current value of every variable the declaration's parameters use. A missing or
     * null variable still gets an entry, with an empty string.
     */
    private Map<String, String> collectDataChoosersCriteria(String dataChooserId, DataChooserDeclaration declaration, ActivityContextMap contextMap) {
        String processDefId = SharkFunctions.getProcessDefId(contextMap.getProcessId());

        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        List<String> variablesId = getDataChooserCriteria(dataChooserId, pack.getId(), pack.getInternalVersion(), processDefId, declaration);

        Map<String, Variable> context = contextMap.getVariables();
        Map<String, String> criteria = new HashMap<>();
        variablesId.forEach( variableId -> {
            String value = "";
            Variable variable = context.get(variableId);
            if(variable != null && variable.getValue() != null) {
                // Variable-set choosers use their own row of an array variable. For [x, y], row 1
                // gives "y", while row 2 would need length 3 and gives "", as a null element also
                // does.
                if(declaration.isFromVariableSet() && variable.isArray()) {
                    Object[] arrayValue = (Object[]) variable.getValue();
                    Integer rowIndex = declaration.getRowNumber();
                    if(arrayValue.length >= (rowIndex + 1) && arrayValue[rowIndex] != null)
                        value = arrayValue[rowIndex].toString();
                }else {
                    value = variable.getValueAsBasicType().toString();
                }
            }
            criteria.put(variableId, value);
        });
        return criteria;
    }

    public void put(String name, String activityId, Map<String,String> formCriteria, Map<String, String> customKeys, List<Map<String, String>> records) {
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);
        // Merging under compute means a repeated key appends rows instead of replacing them. Three
        // cached rows plus two new ones give five, and the put below then weighs the entry as 5.
        DataChooserResults stored = cache.asMap().compute(key, (k, results) -> {
            if(results == null) {
                results = new DataChooserResults(records);
            }else {
                results.addResults(records);
            }
            return results;
        });
        // compute keeps the old weight when it returns the same object, so the entry is put again.
        cache.put(key, stored);
    }


    public void putToInvalidValues(String name, String activityId, Map<String,String> formCriteria, Map<String, String> customKeys, Map<String, String> record) {
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);
        putToInvalidValues(key, record);
    }

    private void putToInvalidValues(DataChooserKey key, Map<String, String> record) {
        // The group is created on first use, and the record is appended to its key's list, which
        // starts empty if the key is new.
        ConcurrentMap<DataChooserKey,DataChooserResults> stored = invalidValuesCache.asMap().compute(key.activityId, (id, activityCache) -> {
            if(activityCache == null) {
               activityCache = new ConcurrentHashMap<>();
            }
            activityCache.computeIfAbsent(key, k -> new DataChooserResults(new ArrayList<>())).addResult(record);
            return activityCache;
        });
        // compute keeps the old weight when it returns the same object, so the entry is put again.
        invalidValuesCache.put(key.activityId, stored);
    }

    /**
     * Deletes cached invalid values for given activity.
     */
    public void invalidateInvalidValuesCache(String activityId) {
        // Blank ids are ignored and no group is touched.
        if(StringUtils.isNotBlank(activityId))
            invalidValuesCache.invalidate(activityId);
    }

    /**
     * Lombok generates equals and hashCode over the four fields, so keys built from the same
     * strings find the same entry.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    public class DataChooserCriteriaKey {
        private String packageId;
        private String packageVersion;
        private String processDefId;
        private String variableId;
    }

    /**
     * The constructor copies both maps, so later changes to the caller's maps cannot move an
     * entry. name, formCriteria and customKeys must be non-null, because the constructor
     * dereferences all three.
     */
    private static final class DataChooserKey {
        private final String name;
        private final String activityId;
        private final Map<String, String> formCriteria;
        private final Map<String, String> customKeys;

        public DataChooserKey(String name, String activityId, Map<String, String> formCriteria, Map<String, String> customKeys) {
            this.name = name;
            this.activityId = activityId;
            this.customKeys = new HashMap<>(customKeys);

            this.formCriteria = new HashMap<>();
            for(String criteriaKey : formCriteria.keySet()) {
                // These keys are dropped so they cannot split entries: criteria {a=1,
                // rowIndexInTable=3} and {a=1, rowIndexInTable=5} give equal keys.
                if(StringUtils.isBlank(criteriaKey)
                        ||"GetDataChooserContentServlet_parameter_query".equals(criteriaKey)
                        || name.equals(criteriaKey)
                        || "rowIndexInTable".equals(criteriaKey))
                    continue;

                this.formCriteria.put(criteriaKey, formCriteria.get(criteriaKey));
            }
        }

        /**
         * Mirrors the two ways entries are stored. A chooser without a component declaration uses
         * its criteria and custom keys. Any other chooser uses its evaluated parameters with empty
         * custom keys, as the Parameters overloads of put do.
         */
        public static DataChooserKey of(DataChooserToValidate chooser) {
            return chooser.getComponentDeclaration() == null
                    ? new DataChooserKey(chooser.getName(), chooser.getActivityId(), chooser.getCriteria(), chooser.getCustomKeys())
                    : new DataChooserKey(chooser.getName(), chooser.getActivityId(), criteria(chooser.getParameters()), new HashMap<>());
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null) return false;
            if (obj == this) return true;
            if (obj.getClass() != getClass()) return false;

            DataChooserKey other = (DataChooserKey) obj;
            // The map fields compare by content, and hashCode uses the same four fields, so equal
            // keys share a bucket.
            return new EqualsBuilder()
                    .append(name, other.name)
                    .append(activityId, other.activityId)
                    .append(formCriteria, other.formCriteria)
                    .append(customKeys, other.customKeys)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(name)
                    .append(activityId)
                    .append(formCriteria)
                    .append(customKeys)
                    .toHashCode();
        }
    }

    private static final class DataChooserResults {
        /**
         * A copy-on-write list lets readers iterate a returned list while put appends to the same
         * object.
         */
        private CopyOnWriteArrayList<Map<String,String>> results;

        public DataChooserResults(List<Map<String,String>> results) {
            this.results = new CopyOnWriteArrayList<>(results);
        }

        public List<Map<String,String>> getResults() {
            return this.results;
        }

        private void addResult(Map<String, String> result) {
            this.results.add(result);
        }

        private void addResults(List<Map<String,String>> results) {
            this.results.addAll(results);
        }
    }

    private static final class DataChooserResultsWeighter implements Weigher<DataChooserKey, DataChooserResults> {
        @Override
        public int weigh(DataChooserKey key, DataChooserResults value) {
            // Weight is the row count, so an empty result set adds nothing toward the limit.
            return value.results.size();
        }
    }

    private static final class InvalidDataChooserResultsWeighter implements Weigher<String, ConcurrentMap<DataChooserKey,DataChooserResults>> {
        @Override
        public int weigh(String key, ConcurrentMap<DataChooserKey,DataChooserResults> value) {
            // A group weighs the rows of all its keys: keys holding 2 and 3 rows make the group
            // weigh 5.
            return value.values().stream().mapToInt(result -> result.results.size()).sum();
        }
    }

    /**
     * The rows of a registered chooser, keyed by its evaluated parameters.
     */
    public void put(String name, String activityId, Parameters parameters, List<Map<String, String>> records) {
        // Empty custom keys make this entry match DataChooserKey.of for a chooser that has a
        // component declaration.
        put(name, activityId, criteria(parameters), new HashMap<>(), records);
    }

    public void putToInvalidValues(String name, String activityId, Parameters parameters, Map<String, String> record) {
        putToInvalidValues(name, activityId, criteria(parameters), new HashMap<>(), record);
    }

    /**
     * Each parameter's value as text, by its id.
     */
    private static Map<String, String> criteria(Parameters parameters) {
        // Array values become nested text such as [a, [b, c]], and other values go through
        // String.valueOf, so a null argument becomes "null". A repeated id keeps its last value.
        Map<String, String> criteria = new HashMap<>();
        for (int i = 0; i < parameters.size(); i++) {
            Object value = parameters.getArgument(i).get();
            criteria.put(parameters.getArgument(i).getDefinition().getId(), value instanceof Object[] array ? Arrays.deepToString(array) : String.valueOf(value));
        }
        return criteria;
    }
}
