/*
 * Resolves the variable values of a process or an activity for indexing. Each entry point loads
 * the cached variable definitions for a package, version and process definition. It then builds a
 * context map of values keyed by variable id, from the live workflow services or from stored meta
 * rows. It also loads the XPDL WorkflowProcess, and the two collectors split the definitions into
 * a map of single header values and a list of array rows. The fromMeta flag tells the collectors
 * whether context values are raw objects or WorkflowDataMeta rows from which the value must be
 * read.
 */
package com.valdador.pwfl.indexer.workflow.variable.finder;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.WorkflowDataMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.variable.definition.VariableDefinitionsResolver;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.VariableTypeMeta;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VariableFinder {

    @Autowired
    private VariableDefinitionsResolver variableDefinitionsResolver;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    public ProcessVariables getVariablesForProcess(String processId, String packageId, Long packageVersion, String processDefinitionId) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver
                .getDefinitions(packageId, packageVersion, processDefinitionId);
        Map<String, Object> context;
        try {
            // A ServiceException leaves an empty context, which makes both collectors return empty
            // results instead of failing.
            context = processService.getProcessContext(processId);
        } catch (ServiceException e) {
            context = Collections.emptyMap();
        }
        // XpdlPackageManager takes the version as a string, so the Long is converted here.
        Package pack = XpdlPackageManager.getInstance()
                .getPackage(packageId, packageVersion.toString());
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);

        return new ProcessVariables(collectHeaderVariables(cachedVariableDefinitions, context, false, workflowProcess),
                collectArrayVariables(cachedVariableDefinitions, context, false, workflowProcess));
    }

    public ProcessVariables getVariablesForProcessMeta(String packageId, String packageVersion, String processDefinitionId, List<ProcessDataMeta> processDataMetas) {
        // A version string that is not a number makes Long.valueOf throw NumberFormatException.
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver
                .getDefinitions(packageId, Long.valueOf(packageVersion), processDefinitionId);
        Map<String, Object> context = new HashMap<>();
        // The rows themselves become the context values; if two rows share a variable id, the
        // later one replaces the earlier.
        processDataMetas.forEach(processDataMeta -> {
            context.put(processDataMeta.getVariableDefinitionId(), processDataMeta);
        });
        Package pack = XpdlPackageManager.getInstance()
                .getPackage(packageId, packageVersion);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);

        return new ProcessVariables(collectHeaderVariables(cachedVariableDefinitions, context, true, workflowProcess),
                collectArrayVariables(cachedVariableDefinitions, context, true, workflowProcess));
    }

    public ProcessVariables getVariablesForActivity(String processId, String activityId, String packageId, Long packageVersion,
                                                    String processDefinitionId, Long activityObjectId, Long processObjectId) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver
                .getDefinitions(packageId, packageVersion, processDefinitionId);
        Map<String, Object> context;
        try {
            context = activityService.getActivityContext(processId, activityId);
            // If this activity has no context, previous activities are tried in the order the
            // finder returns them and the first non-empty context is used; if all are empty the
            // context stays empty.
            if (context.isEmpty()) {
                // fall back to the first previous activity that has a non-empty context
                List<String> previousActivitiesIds = workflowIndexingMetaFinder.getPreviousActivitiesIds(processObjectId, activityObjectId, StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName()));
                for (String previousActivityId : previousActivitiesIds) {
                    context = activityService.getActivityContext(processId, previousActivityId);
                    if (!context.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (ServiceException e) {
            // A ServiceException at any step, including during the fallback loop, discards any
            // context found so far.
            context = Collections.emptyMap();
        }
        Package pack = XpdlPackageManager.getInstance()
                .getPackage(packageId, packageVersion.toString());
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);

        return new ProcessVariables(collectHeaderVariables(cachedVariableDefinitions, context, false, workflowProcess),
                collectArrayVariables(cachedVariableDefinitions, context, false, workflowProcess));
    }

    public ProcessVariables getVariablesForActivityMeta(String packageId, String packageVersion, String processDefinitionId, List<ActivityDataMeta> activityDataMetas) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver
                .getDefinitions(packageId, Long.valueOf(packageVersion), processDefinitionId);
        Map<String, Object> context = new HashMap<>();
        activityDataMetas.forEach(activityDataMeta -> {
            context.put(activityDataMeta.getVariableDefinitionId(), activityDataMeta);
        });
        Package pack = XpdlPackageManager.getInstance()
                .getPackage(packageId, packageVersion);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);

        return new ProcessVariables(collectHeaderVariables(cachedVariableDefinitions, context, true, workflowProcess),
                collectArrayVariables(cachedVariableDefinitions, context, true, workflowProcess));
    }


    private Map<String, ValueModel> collectHeaderVariables(List<VariableDefinitionValue> cachedVariableDefinitions, Map<String, Object> context, boolean fromMeta, WorkflowProcess workflowProcess) {
        // Empty definitions or an empty context give an empty map before the XPDL process is
        // consulted.
        if (cachedVariableDefinitions.isEmpty() || context.isEmpty()) {
            return Collections.emptyMap();
        }
        // From meta, a header variable must also have a DataField in the XPDL process that is not
        // of array type. Live values skip array-typed DataFields but do not require a DataField.
        if (fromMeta) {
            // Collectors.toMap throws IllegalStateException if two definitions share an id.
            return cachedVariableDefinitions.stream()
                    .filter(cachedVariable -> {
                        DataField dataField = workflowProcess.getDataField(cachedVariable.getId());
                        return !cachedVariable.isArray() && dataField != null && !variableTypeResolver.isArrayType(dataField);
                    })
                    .collect(Collectors.toMap(
                            VariableDefinitionValue::getId,
                            cachedVariable -> {
                                WorkflowDataMeta workflowDataMeta = (WorkflowDataMeta) context.get(cachedVariable.getId());
                                VariableTypeMeta variableTypeMeta = VariableTypeMeta.fromVariableType(cachedVariable.getType());
                                // VariableTypeMeta chooses the stored column that holds values of
                                // this type; with no row or no column for the type, null is passed
                                // to ValueModel.fromValue.
                                Object valueObject = workflowDataMeta != null && variableTypeMeta.getWorkflowDataColumn() != null ?
                                        variableTypeMeta.getWorkflowDataColumn().getValueFromMeta(workflowDataMeta) : null;
                                return ValueModel.fromValue(valueObject, cachedVariable.getType());
                            }));
        }
        // Live values are passed to ValueModel.fromValue as the raw context object, null when the
        // variable is absent.
        return cachedVariableDefinitions.stream()
                .filter(cachedVariable -> {
                    DataField dataField = workflowProcess.getDataField(cachedVariable.getId());
                    return !cachedVariable.isArray() && (dataField == null || !variableTypeResolver.isArrayType(dataField));
                })
                .collect(Collectors.toMap(
                        VariableDefinitionValue::getId,
                        cachedVariable -> ValueModel.fromValue(context.get(cachedVariable.getId()), cachedVariable.getType())));
    }

    private List<Map<String, ValueModel>> collectArrayVariables(List<VariableDefinitionValue> cachedVariableDefinitions, Map<String, Object> context, boolean fromMeta, WorkflowProcess workflowProcess) {
        if (cachedVariableDefinitions.isEmpty() || context.isEmpty()) {
            return Collections.emptyList();
        }

        // A definition counts as an array if it is marked so or its XPDL DataField has an array
        // type. In the meta path a non-array definition without a DataField therefore lands in
        // neither the header map nor the rows.
        List<VariableDefinitionValue> cachedArrayDefinitions = cachedVariableDefinitions.stream()
                .filter(cachedVariable -> {
                    if (cachedVariable.isArray()) {
                        return true;
                    }
                    DataField dataField = workflowProcess.getDataField(cachedVariable.getId());
                    return dataField != null && variableTypeResolver.isArrayType(dataField);
                })
                .collect(Collectors.toList());

        Map<String, List<ValueModel>> contextValueModelMap = new HashMap<>();
        // AtomicInteger serves as a mutable holder the lambda below can update.
        AtomicInteger numberOfRows = new AtomicInteger(0);
        cachedArrayDefinitions.forEach(cachedArrayDefinition -> {
            List<String> valuesArray;
            if (fromMeta) {
                WorkflowDataMeta workflowDataMeta = (WorkflowDataMeta) context.get(cachedArrayDefinition.getId());
                // A missing row or a null varchar value both become the empty string.
                String arrayValue = workflowDataMeta != null ? StringUtils.defaultString(workflowDataMeta.getVariableValueVChar()) : "";
                // String.split drops trailing empty parts, so "a;b;;" gives [a, b], while "" gives
                // one empty element; any array definition thus yields at least one value.
                valuesArray = new LinkedList<>(Arrays.asList(arrayValue.split(";")));
            } else {
                Object arrayValue = context.get(cachedArrayDefinition.getId());
                // Any value that is not a String is treated as the empty string, giving one empty
                // element.
                if (!(arrayValue instanceof String)) {
                    arrayValue = "";
                }
                valuesArray = new LinkedList<>(Arrays.asList(((String) arrayValue).split(";")));
            }
            // The row count is the longest array seen, and none of the arrays are padded.
            numberOfRows.set(Math.max(valuesArray.size(), numberOfRows.get()));
            contextValueModelMap.put(cachedArrayDefinition.getId(),
                    valuesArray.stream()
                            .map(value -> ValueModel.fromValue(value, cachedArrayDefinition.getType()))
                            .collect(Collectors.toList()));
        });

        List<Map<String, ValueModel>> resultList = new ArrayList<>();
        int rowCount = numberOfRows.get();
        // Row i holds the i-th value of each array that is long enough. With A = "1;2;3" and B =
        // "x" there are three rows: {A:1, B:x}, {A:2}, {A:3}.
        for (int i = 0; i < rowCount; i++) {
            Map<String, ValueModel> resultListRow = new HashMap<>();
            // Copied into an effectively final local so the lambda can use the loop index.
            int rowNumber = i;
            contextValueModelMap.forEach((key, value) -> {
                if (rowNumber < value.size()) {
                    resultListRow.put(key, value.get(rowNumber));
                }
            });
            // With no array definitions the row count stays 0 and an empty list is returned.
            resultList.add(resultListRow);
        }

        return resultList;
    }

}
