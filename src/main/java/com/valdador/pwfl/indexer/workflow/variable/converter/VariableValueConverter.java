/*
 * Contract for building the variable values of a process or an activity, either from live workflow
 * objects or from stored data rows read through the meta classes.
 */
package com.valdador.pwfl.indexer.workflow.variable.converter;

import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.Process;

import java.util.List;

public interface VariableValueConverter {

    ProcessVariables buildProcessVariableValues(Process process);

    /**
     * The meta variants take the stored data rows directly instead of loading a live context for
     * the instance.
     */
    ProcessVariables buildProcessVariableValuesFromMeta(ProcessMeta processMeta, List<ProcessDataMeta> processDataMetas);

    ProcessVariables buildActivityVariableValues(Activity activity);

    ProcessVariables buildActivityVariableValuesFromMeta(ProcessMeta processMeta, List<ActivityDataMeta> activityDataMetas);

}
