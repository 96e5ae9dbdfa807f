/*
 * Implements the converter by pulling the package id, definition version and definition id out of
 * a process definition or a ProcessMeta and handing them to VariableFinder, which does all the
 * work. The live methods also pass instance ids, so the finder can load the runtime context. The
 * meta methods pass the given data rows in place of that context.
 */
package com.valdador.pwfl.indexer.workflow.variable.converter.impl;

import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.VariableFinder;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableValueConverterImpl implements VariableValueConverter {

    @Autowired
    private VariableFinder variableFinder;

    @Override
    public ProcessVariables buildProcessVariableValues(Process process) {
        ProcessDefinition processDefinition = process.getProcessDefinition();
        // For a live process the version comes from its ProcessDefinition as a Long, and the
        // process id selects whose context is read.
        return variableFinder.getVariablesForProcess(process.getProcessId(), processDefinition.getPackageId(),
                processDefinition.getProcessDefinitionVersion(), processDefinition.getProcessDefinitionId());
    }

    @Override
    public ProcessVariables buildProcessVariableValuesFromMeta(ProcessMeta process, List<ProcessDataMeta> variablesMeta) {
        // The meta path passes the ProcessMeta version as a string; VariableFinder parses it with
        // Long.valueOf.
        return variableFinder.getVariablesForProcessMeta(process.getPackageId(), process.getProcessDefinitionVersion(),
                process.getProcessDefinitionId(), variablesMeta);
    }


    @Override
    public ProcessVariables buildActivityVariableValues(Activity activity) {
        // An activity's definition is reached through its owning process; both object ids are
        // passed so the finder can look up earlier activities when this one has no context.
        ProcessDefinition processDefinition = activity.getProcess().getProcessDefinition();
        return variableFinder.getVariablesForActivity(activity.getProcessId(), activity.getActivityId(),
                processDefinition.getPackageId(), processDefinition.getProcessDefinitionVersion(),
                processDefinition.getProcessDefinitionId(), activity.getObjectId(), activity.getProcess().getObjectId());
    }

    @Override
    public ProcessVariables buildActivityVariableValuesFromMeta(ProcessMeta processMeta, List<ActivityDataMeta> variablesMeta) {
        // The definition coordinates come from the ProcessMeta; the activity rows supply only the
        // values.
        return variableFinder.getVariablesForActivityMeta(processMeta.getPackageId(), processMeta.getProcessDefinitionVersion(),
                processMeta.getProcessDefinitionId(), variablesMeta);
    }
}
