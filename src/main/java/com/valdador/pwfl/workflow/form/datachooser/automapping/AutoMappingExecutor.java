/*
 * Contract for completing imported form rows through data chooser auto-mappings, given the rows,
 * an override flag, suspended choosers, and process and activity ids.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AutoMappingExecutor {

    List<Map<String, Object>> applyDataChoosersAutoMappings(List<Map<String, Object>> data, boolean override, Set<String> dataChoosersWithSuspendedAutomappings,
                                                            String processId, String activityId);

}
