/*
 * Runs data chooser auto-mapping only when rows were supplied and the global system parameter
 * enables it. Otherwise it returns the input list reference unchanged. Each call builds a fresh
 * AutoMappingTask, so the task's variables, mapped set and candidate cache never outlive one call.
 * The method carries the SharkTransactional annotation.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class AutoMappingExecutorImpl implements AutoMappingExecutor {

    @Override
    @SharkTransactional
    public List<Map<String, Object>> applyDataChoosersAutoMappings(List<Map<String, Object>> data, boolean override, Set<String> dataChoosersWithSuspendedAutomappings,
                                                                   String processId, String activityId) {
        // A null or empty list returns early. This also keeps the task constructor's notEmpty
        // assertion from failing. When the global parameter is off, no declarations or activity
        // context are read at all.
        if (!CollectionUtils.isEmpty(data) && isGlobalAutoMappingEnabled()) {
            AutoMappingTask autoMappingTask = new AutoMappingTask(processId, activityId, data, override, dataChoosersWithSuspendedAutomappings);
            return autoMappingTask.execute();
        }
        return data;
    }

    private boolean isGlobalAutoMappingEnabled() {
        return SystemProperties.getBoolean(DefinedSystemParameter.FORM_DATACHOOSER_AUTOMAPPING_ENABLED);
    }

}
