/*
 * Completes imported rows by running active data chooser auto-mappings. For a chooser variable it
 * queries candidate rows with the imported value, picks one, and copies the candidate's mapped
 * columns into the target variables. The constructor must resolve the process definition and
 * package, the variables reached through other choosers' mappings, and the merged variable context
 * before execute runs, because lookups and criteria read all three. execute walks each row's
 * unmapped keys, and getDataChooserMappingsResult recurses through the choosers that those
 * mappings reach. A per-instance candidate cache avoids repeating a query for the same chooser and
 * criteria until execute clears it.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.AutoMappingConfig;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class AutoMappingTask {

    private static final Logger log = LoggerFactory.getLogger(AutoMappingTask.class);

    /**
     * SimpleDateFormat is not thread-safe and this instance is static and shared, so every use is
     * wrapped in a synchronized block on it.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private DataChooserCaller dataChooserCaller = SpringContext.getBean(DataChooserCaller.class);

    private VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);

    private ActivityService activityService = SpringContext.getBean(ActivityService.class);

    /**
     * Must have text (asserted in the constructor). It is used to find the process definition and
     * activity context, and it is passed to the data chooser call.
     */
    private String processId;

    private String activityId;

    /**
     * Set by resolveProcessInfo. Together with pack it keys every DataChooserDeclarationCache
     * lookup.
     */
    private String processDefId;

    private org.enhydra.shark.xpdl.elements.Package pack;

    /**
     * Set of variables that are filled by mappings of other data choosers
     */
    private Set<String> mappedVariables;

    /**
     * Imported rows, each mapping variable ids to raw values. Only the first row's keys decide
     * mappedVariables, but execute walks every row's own keys.
     */
    private List<Map<String, Object>> data;

    /**
     * Choosers listed here are treated as inactive by shouldInvokeAutomapping. They are neither
     * queried nor used for propagation.
     */
    private Set<String> dataChoosersWithSuspendedAutomappings;

    /**
     * Every variable/field in activity context (and imported data). Local variables are replaced with or joined with imported data.
     */
    private Map<String, Variable> variables;

    /**
     * When true, imported values replace activity values outright. When false, non-empty activity
     * arrays are extended with the imported values instead.
     */
    private boolean override;

    /**
     * Per-task memo of chosen candidates keyed by chooser and criteria. It is cleared at the end
     * of execute.
     */
    private BestCandidateCache bestCandidateCache = new BestCandidateCache();

    /**
     * Choosers on the current chain of getDataChooserMappingsResult calls, so a cycle of mappings ends.
     */
    private Set<String> choosersInProgress = new HashSet<>();

    /**
     * All three resolve steps run here in this order. mappedVariables needs pack and processDefId
     * from the first step, and execute needs all three.
     */
    public AutoMappingTask(String processId, String activityId, List<Map<String, Object>> data, boolean override, Set<String> dataChoosersWithSuspendedAutomappings) {
        Assert.hasText(processId);
        Assert.hasText(activityId);
        Assert.notEmpty(data);

        this.processId = processId;
        this.activityId = activityId;
        this.data = data;
        this.override = override;
        this.dataChoosersWithSuspendedAutomappings = dataChoosersWithSuspendedAutomappings;

        resolveProcessInfo();
        resolveMappedVariables();
        resolveVariables();
    }

    private void resolveProcessInfo() {
        // The process definition id is looked up inside a Shark transaction, and the XPDL package
        // is then taken for that definition.
        TransactionWrapper.get().doInSharkTransaction((SharkTransaction sharkTransaction) -> {
            processDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
            pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        });
    }

    private void resolveMappedVariables() {
        mappedVariables = new HashSet<>();
        // Only the first row's keys are roots. The rows are assumed to share one set of columns.
        data.get(0).forEach((variableId, value) -> {
            resolveMappedVariables(mappedVariables, variableId, true);
        });
    }

    /**
     * Walks the mapping graph depth-first from a root chooser. It adds every variable reachable
     * through active, non-suspended chooser mappings, leaving the root itself out. The contains
     * check stops revisits, so a cycle such as A maps B and B maps A ends after adding B and then
     * A once.
     */
    private void resolveMappedVariables(Set<String> mappedVariables, String variableId, boolean root) {
        // 'root' flag because when searching results dataChooser for current variable should not be considered as mapped
        if(StringUtils.isNotBlank(variableId) && (root || !mappedVariables.contains(variableId))) {
            if (!root) {
                mappedVariables.add(variableId);
            }
            if (shouldInvokeAutomapping(variableId)) {
                DataChooserDeclaration dataChooserDeclaration = DataChooserDeclarationCache.get().get(pack, processDefId, variableId);
                // With suspendChildrenPropagation set, a chooser's targets are not recorded as
                // mapped. They are therefore processed as ordinary top-level columns by execute.
                if (!dataChooserDeclaration.getAutoMapping().isSuspendChildrenPropagation()) {
                    dataChooserDeclaration.getMappings().values().stream()
                            .filter(mapping ->  !variableId.equals(mapping.getVariable()))
                            .forEach(mapping -> resolveMappedVariables(mappedVariables, mapping.getVariable(), false));
                }
            }
        }
    }

    /**
     * Explicit suspension wins over the declaration. Otherwise the chooser's AutoMappingConfig
     * must exist and be active.
     */
    private boolean shouldInvokeAutomapping(String variableId) {
        if (dataChoosersWithSuspendedAutomappings.contains(variableId)) {
            return false;
        }
        AutoMappingConfig autoMapping = DataChooserDeclarationCache.get().get(pack, processDefId, variableId).getAutoMapping();
        return autoMapping != null && autoMapping.isActive();
    }

    /**
     * Builds the variable map used for criteria and chooser calls. It starts from the activity's
     * current context and overlays the imported values.
     */
    private void resolveVariables() {
        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        Map<String, Variable> activityContextMap = variableFactory.createVariables(processId, activityId, activityContext, true);

        // Values of one key across rows are joined with ";". For example, rows holding 5 and 7
        // give "5;7" before conversion to a Variable.
        Map<String, Object> dataContext = convertDataToContext();
        Map<String, Variable> importedDataContextMap = variableFactory.createVariables(processId, activityId, dataContext, false);

        // take imported values if variables with same ids are available
        dataContext.keySet().forEach(key -> {
            if (importedDataContextMap.containsKey(key)) {
                if (override) {
                    activityContextMap.put(key, importedDataContextMap.get(key));
                } else {
                    Variable importedVariable = importedDataContextMap.get(key);
                    Variable variable = activityContextMap.get(key);
                    // Example: an activity array ["A"] with imported ["B", "C"] becomes ["A", "B",
                    // "C"]. An activity array [""] is not joined, so the imported variable
                    // replaces it.
                    if (shouldJoinValues(variable)) {
                        variable.setValue(ArrayUtils.addAll((Object[]) variable.getValue(), (Object[]) importedVariable.getValue()));
                    } else {
                        activityContextMap.put(key, importedVariable);
                    }
                }
            }
        });

        variables = activityContextMap;
    }

    /**
     * True only for an array variable holding real content. Null, non-array, empty, and a single
     * null or blank element all return false, and those cases take the imported value as is.
     */
    private boolean shouldJoinValues(Variable variable) {
        if(variable != null && variable.isArray()) {
            Object[] value = (Object[]) variable.getValue();
            if(value == null || value.length == 0) {
                return false;
            }
            return !(value.length == 1 && (value[0] == null || StringUtils.isBlank(value[0].toString())));
        }
        return false;
    }

    private Map<String, Object> convertDataToContext() {
        Map<String, Object> dataContext = new HashMap<>();
        data.forEach(record -> record.forEach((key, value) -> {
            addToContext(dataContext, key, value);
        }));
        return dataContext;
    }

    private void addToContext(Map<String, Object> dataContext, String key, Object value) {
        String sValue = resolveImportedValue(value);
        if (!dataContext.containsKey(key)) {
            dataContext.put(key, sValue);
        } else {
            // A repeated key is appended after a ";" separator in row order.
            dataContext.put(key, dataContext.get(key) + ";" + sValue);
        }
    }

    /**
     * Returns new row maps rather than altering the input. Each result row holds the row's
     * unmapped columns plus whatever their choosers produced.
     */
    public List<Map<String, Object>> execute() {
        List<Map<String, Object>> resultData = new ArrayList<>();
        Map<String, Object> resultRecord;
        Map<String, Object> record;
        String variableId;
        for(int i = 0; i < data.size(); i++) {
            resultRecord  = new HashMap<>();
            record = data.get(i);
            for (Iterator<String> it = record.keySet().iterator();  it.hasNext(); ) {
                variableId = it.next();
                // Variables filled through another chooser's mappings are skipped as roots. Their
                // values come from that chooser's result or its fallback, not from a direct copy.
                if (!mappedVariables.contains(variableId)) {
                    execute(variableId, record, resultRecord, i);
                }
            }
            resultData.add(resultRecord);
        }
        // Clearing here means candidates are shared across rows of one execute call but not kept
        // afterwards.
        bestCandidateCache.invalidateAll();
        return resultData;
    }

    /**
     * Copies the imported value into the result first. If the variable is an active chooser, its
     * mapping results are then merged over it, so a chooser's own candidate value can replace the
     * imported text.
     */
    private Map<String, Object> execute(String variableId, Map<String, Object> importedRecord, Map<String, Object> resultRecord, Integer rowIndex) {
        resultRecord.put(variableId, importedRecord.get(variableId));

        if (shouldInvokeAutomapping(variableId)) {
            String value = resolveImportedValue(importedRecord.get(variableId));
            resultRecord.putAll(getDataChooserMappingsResult(variableId, value, rowIndex, importedRecord));
        }
        return resultRecord;
    }

    /**
     * Normalises an imported value to the string used for matching and criteria. Null becomes "".
     * An exception during conversion is logged and the plain toString result is used instead.
     */
    private String resolveImportedValue(Object value) {
        if (value == null) {
            return "";
        }

        try {
            if (value instanceof Double) {
                // The BigDecimal is built from the double's string form. A trailing ".0" is then
                // removed, so 12.0 gives "12" while 12.5 stays "12.5".
                BigDecimal bigDecimal = new BigDecimal(((Double) value).toString());
                String sValue = bigDecimal.toString();
                if(sValue.endsWith(".0")) {
                    sValue = sValue.substring(0, sValue.length() - 2);
                }
                return sValue;
            } else if (value instanceof Integer) {
                BigInteger bigInteger = new BigInteger(((Integer) value).toString());
                return bigInteger.toString();
            } else if (value instanceof Date) {
                // Dates render as year-month-day. For example, a Date on the fifth day of the
                // third month of its year gives "yyyy-03-05" with the year filled in.
                synchronized (dateFormatter) {
                    return dateFormatter.format((Date) value);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return (value.toString());
    }

    /**
     * Resolves one chooser for one row and returns a map from variable id to new value. It
     * recurses into the choosers reached through its mappings. An inactive chooser, or one already
     * on the current call chain, yields an empty map.
     */
    private Map<String, Object> getDataChooserMappingsResult(String variableId, String variableValue, Integer rowIndex, Map<String, Object> importedRecord) {
        if (!shouldInvokeAutomapping(variableId) || !choosersInProgress.add(variableId)) {
            return new HashMap<>();
        }

        DataChooserDeclaration dataChooserDeclaration = DataChooserDeclarationCache.get().get(pack, processDefId, variableId);
        dataChooserDeclaration.fromVariableSet(rowIndex);
        AutoMappingConfig autoMapping = dataChooserDeclaration.getAutoMapping();
        Map<String, String> bestCandidate;
        Map<String, Object> record = new HashMap<>();

        // A blank value skips the query entirely. Only clearing values are produced, and
        // propagation below then falls back to imported data.
        if (StringUtils.isBlank(variableValue)) {
            record.putAll(handleEmptyValue(variableId, dataChooserDeclaration));
        } else {
            MappingDeclaration selfMapping = getSelfMappingDeclaration(variableId, dataChooserDeclaration);

            // Old-style declarations are queried by reflection on a configured class. All others
            // go through DataChooserCaller.
            if (dataChooserDeclaration instanceof OldDataChooserDeclaration) {
                bestCandidate = findBestCandidateForOldDataChooser((OldDataChooserDeclaration) dataChooserDeclaration, selfMapping, variableId, variableValue, rowIndex);
            } else {
                bestCandidate = findBestCandidateForComponentDataChooser(dataChooserDeclaration, selfMapping, variableId, variableValue, rowIndex);
            }
            // Candidate columns are keyed by mapping id. Here they are renamed to the variables
            // those mappings fill.
            record.putAll(convertMappingsIdToVariablesId(bestCandidate, dataChooserDeclaration.getMappings()));
        }

        // Children are processed when nothing was found, when the chooser's own value came back
        // blank, or when propagation is not suspended. With suspension and a found value, the
        // candidate's mapped values stand alone.
        if (MapUtils.isEmpty(record) || StringUtils.isBlank((String) record.get(variableId)) || !autoMapping.isSuspendChildrenPropagation()) {
            dataChooserDeclaration.getMappings().values().stream()
                    .filter(mapping -> !variableId.equals(mapping.getVariable()))
                    .forEach(mapping -> {
                        // If the chooser produced its own value, each mapped child chooser runs
                        // with the value the candidate gave it. Otherwise the child falls back to
                        // the imported row, which may start that child's own auto-mapping from the
                        // imported value.
                        if (!MapUtils.isEmpty(record) && !StringUtils.isBlank((String) record.get(variableId))) {
                            record.putAll(getDataChooserMappingsResult(mapping.getVariable(), (String) record.get(mapping.getVariable()), rowIndex, importedRecord));
                        } else {
                            // take from imported data, when current variable value could not be calculated
                            record.putAll(execute(mapping.getVariable(), importedRecord, record, rowIndex));
                        }
                    });
        }

        // Removal keeps the guard limited to the current recursion chain, so the same chooser can
        // run again for later variables and rows.
        choosersInProgress.remove(variableId);
        return record;
    }

    /**
     * With clearMapped, every mapping target, the chooser's own variable included, is set to "".
     * Without it, only the chooser's own variable is cleared.
     */
    private Map<String, Object> handleEmptyValue(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        Map<String, Object> record = new HashMap<>();
        if (dataChooserDeclaration.getAutoMapping().isClearMapped()) {
            dataChooserDeclaration.getMappings().values().forEach(mapping -> record.put(mapping.getVariable(), ""));
        } else {
            record.put(variableId, "");
        }
        return record;
    }

    /**
     * The cache key includes the declaration's custom keys. On a miss, getDataChooserResult on the
     * configured class is called with 0, 20, the self mapping id, "ASC", the criteria and the
     * custom keys. The raw rows also go into DataChooserCache under this activity.
     */
    private Map<String, String> findBestCandidateForOldDataChooser(OldDataChooserDeclaration declaration, MappingDeclaration selfMapping, String variableId,
                                                                   String variableValue, Integer rowIndex) {
        List<Map<String, String>> data;
        Map<String, String> bestCandidate;
        Map<String, String> criteria = resolveCriteria(declaration.getCriteria(), variableValue, rowIndex);

        bestCandidate = bestCandidateCache.get(variableId, criteria, declaration.getCustomKeys());
        if (bestCandidate == null) {
            PlusClassLoader classLoader = new PlusClassLoader();
            data = (List<Map<String, String>>) classLoader.executeClassMethod(declaration.getClassName(), "getDataChooserResult",
                    new Object[]{0, 20, selfMapping.getId(), "ASC", criteria, declaration.getCustomKeys()},
                    new Class[]{int.class, int.class, String.class, String.class, Map.class, Map.class});

            // put results in cache
            DataChooserCache.get().put(variableId, activityId, criteria, declaration.getCustomKeys(), data);
            bestCandidate = findBestCandidate(data, declaration.getAutoMapping(), selfMapping, variableValue);
            bestCandidateCache.put(variableId, criteria, declaration.getCustomKeys(), bestCandidate);
        }
        return bestCandidate;
    }

    /**
     * Builds the query map: the value under the servlet query key, the row index as text ("" when
     * null), and one entry per criteria variable. Blank criteria names are skipped.
     */
    private Map<String, String> resolveCriteria(List<String> criteriaVariables, String variableValue, Integer rowIndex) {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("GetDataChooserContentServlet_parameter_query", variableValue);
        criteria.put("rowIndexInTable", rowIndex != null ? rowIndex.toString() : "");

        criteriaVariables.forEach(variableId -> {
            if (StringUtils.isNotBlank(variableId)) {
                String sValue = "";
                // A "#" prefix asks for the variable's whole value even when it is an array. The
                // key is stored without the "#".
                boolean wholeColumn = variableId.startsWith("#");
                if (wholeColumn) {
                    variableId = variableId.substring(1);
                }

                Variable variable = variables.get(variableId);

                if (variable != null && variable.getValue() != null) {
                    if (variable.isArray() && !wholeColumn) {
                        Object[] value = (Object[]) variable.getValue();
                        // For an array read per row, a short array or a null element leaves "".
                        // Example: AMT = [10, 20] at row 1 gives "20", while "#AMT" gives the
                        // whole value as a basic type.
                        if (value.length >= rowIndex + 1 && value[rowIndex] != null) {
                            sValue = value[rowIndex].toString();
                        }
                    } else {
                        sValue = variable.getValueAsBasicType().toString();
                    }
                }
                criteria.put(variableId, sValue);
            }
        });

        return criteria;
    }

    /**
     * The criteria variable names come from DataChooserCache, keyed by chooser, package id and
     * version, and process definition. The candidate cache key here uses empty custom keys.
     */
    private Map<String, String> findBestCandidateForComponentDataChooser(DataChooserDeclaration declaration, MappingDeclaration mappingDeclaration,
                                                                         String variableId, String variableValue, Integer rowIndex) {
        Map<String, String> bestCandidate;
        List<Map<String, String>> data;
        List<String> criteriaVariables = DataChooserCache.get().getDataChooserCriteria(variableId, pack.getId(), pack.getInternalVersion(), processDefId, declaration);
        Map<String, String> criteria = resolveCriteria(criteriaVariables, variableValue, rowIndex);
        bestCandidate = bestCandidateCache.get(variableId, criteria);

        if (bestCandidate == null) {
            // The query value and row index are sent with an ascending sort on the self mapping's
            // column and the arguments 0 and 20.
            ComponentQueryData queryData = buildComponentQueryData(variableValue, mappingDeclaration, rowIndex);
            DataChooserResult result = dataChooserCaller.call(variableId, processId, activityId, declaration, queryData, variables);
            data = result.getData();

            bestCandidate = findBestCandidate(data, declaration.getAutoMapping(), mappingDeclaration, variableValue);
            bestCandidateCache.put(variableId, criteria, bestCandidate);
        }

        return bestCandidate;
    }

    /**
     * Picks one row whose self mapping column best matches the value. A single result row is
     * returned without any matching or filtering.
     */
    private Map<String, String> findBestCandidate(List<Map<String, String>> data, AutoMappingConfig autoMapping, MappingDeclaration selfMapping, String dataChooserValue) {
        if (CollectionUtils.isEmpty(data)) {
            return new HashMap<>();
        } else if (data.size() == 1) {
            return data.get(0);
        }

        List<Map<String, String>> exactCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> exactNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> otherCandidates = new ArrayList<>();

        String dataChooserValueLC = dataChooserValue.toLowerCase();

        data.forEach(record -> {
            String value = StringUtils.defaultString(record.get(selfMapping.getId()));

            // With filterValue set, rows whose column does not contain the value, ignoring case,
            // are dropped before ranking.
            if (!autoMapping.isFilterValue() || (autoMapping.isFilterValue() && StringUtils.containsIgnoreCase(value, dataChooserValue))) {
                if (value.equals(dataChooserValue)) {
                    exactCaseSensitiveCandidates.add(record);
                } else {
                    String valueLC = value.toLowerCase();
                    if (valueLC.equals(dataChooserValueLC)) {
                        exactNotCaseSensitiveCandidates.add(record);
                    } else if (value.startsWith(dataChooserValue)) {
                        leftCaseSensitiveCandidates.add(record);
                    } else if (valueLC.startsWith(dataChooserValueLC)) {
                        leftNotCaseSensitiveCandidates.add(record);
                    } else {
                        otherCandidates.add(record);
                    }
                }
            }
        });

        // Exactly one case-sensitive exact match wins outright, even when onlyUnique is set and
        // other rows matched loosely.
        if (exactCaseSensitiveCandidates.size() == 1) {
            return exactCaseSensitiveCandidates.get(0);
        }

        List<Map<String, String>> orderedCandidates = new ArrayList<>();
        orderedCandidates.addAll(exactCaseSensitiveCandidates);
        orderedCandidates.addAll(exactNotCaseSensitiveCandidates);
        orderedCandidates.addAll(leftCaseSensitiveCandidates);
        orderedCandidates.addAll(leftNotCaseSensitiveCandidates);
        orderedCandidates.addAll(otherCandidates);

        // Otherwise ranking goes exact, exact ignoring case, prefix, prefix ignoring case, then
        // the rest, keeping data order within each group. Example: value "ab" with rows "AB",
        // "abc", "ab", "ab" ranks the two "ab" rows first and returns the first one. With
        // onlyUnique it returns an empty map, because more than one row remained.
        return orderedCandidates.size() > 0 && (orderedCandidates.size() == 1 || !autoMapping.isOnlyUnique()) ? orderedCandidates.get(0) : new HashMap<>();
    }

    /**
     * Columns without a matching mapping declaration are dropped. An empty candidate therefore
     * yields an empty record, which triggers the fallback path in the caller.
     */
    private Map<String, Object> convertMappingsIdToVariablesId(Map<String, String> record, Map<String, MappingDeclaration> mappings) {
        Map<String, Object> convertedRecord = new HashMap<>();
        record.forEach((mappingId, value) -> {
            MappingDeclaration mapping = mappings.get(mappingId);
            if (mapping != null) {
                convertedRecord.put(mapping.getVariable(), value);
            }
        });
        return convertedRecord;
    }

    /**
     * Every auto-mapped chooser must map a column to its own variable. Otherwise get() throws
     * NoSuchElementException.
     */
    private MappingDeclaration getSelfMappingDeclaration(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        return dataChooserDeclaration.getMappings().values().stream()
                .filter(mapping -> variableId.equals(mapping.getVariable())).findFirst().get();
    }

    private ComponentQueryData buildComponentQueryData(String variableValue, MappingDeclaration mappingDeclaration, Integer rowIndex) {
        Pagination pagination = Pagination.create(new Sorter(mappingDeclaration.getId()), 0, 20);
        return new ComponentQueryData(pagination, variableValue, rowIndex);
    }

}
