/*
 * Answers three questions about an advanced search form. It checks whether any activity criterion
 * or column is requested, whether a user may run admin actions on the results, and whether a view
 * wants search results shown on the results page. The rights checks go through the injected
 * RightService and ProcessRightService, and view settings come from ViewService, all supplied by
 * Spring through the generated constructor.
 */
package com.valdador.pwfl.search;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class AdvanceProcessSearchHelper {

    private final ProcessRightService processRightService;
    private final RightService rightService;
    private final ViewService viewService;

    /**
     * Gathers one flag per activity header plus the two activity-only checkboxes. The set can hold
     * at most TRUE and FALSE, so containing TRUE means at least one activity criterion is in use.
     */
    public boolean isActivitySearch(SearchFormModelDto searchFormModelDto) {
        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = searchFormModelDto.getActivityDetailsSearchModel();
        Set<Boolean> activityHeadersPresent = new HashSet<>();
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getName()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getState()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getPerformer()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getCreatedDate()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getFinishedDate()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getDeadlineTimeDays()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getDeadlineName()));
        activityHeadersPresent.add(activityDetailsSearchModelDto.isOnlyActivitiesToOpen());
        activityHeadersPresent.add(activityDetailsSearchModelDto.isOnlyMyActivities());
        return activityHeadersPresent.contains(Boolean.TRUE);
    }

    /**
     * A header counts as present if its column is shown or it has a non-blank value, from or to,
     * or a non-empty values array. For example, a value of only spaces with no other input counts
     * as absent. Each header and its extra value model must be non-null.
     */
    private boolean isActivityHeaderPresent(ValueSearchModelDto activityHeader) {
        boolean isValuePresent = StringUtils.isNotBlank(activityHeader.getValue())
                || StringUtils.isNotBlank(activityHeader.getFrom()) || StringUtils.isNotBlank(activityHeader.getTo())
                || ArrayUtils.isNotEmpty(activityHeader.getValues());
        return activityHeader.getExtraValueSearchModel().isShowColumn() || isValuePresent;
    }

    /**
     * Full admin rights grant access at once. Otherwise a single process definition id from the
     * variables model takes precedence over the process type list. When neither is given, the
     * result is false.
     */
    public boolean canExecuteAdminActionsOnResults(SearchFormModelDto searchFormModelDto, String userName) {
        boolean hasFullAdminRights = rightService.hasFullAdminRights(userName);
        if (hasFullAdminRights) {
            return true;
        }

        String processType = searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().getValue();
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        if (StringUtils.isNotBlank(processDefinitionId)) {
            WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
            return processRightService.hasRightsToDeleteProcess(userName, workflowProcess.getId());
        } else if (StringUtils.isNotBlank(processType)) {
            // The type list is semicolon-separated and every listed type must grant delete rights,
            // so "a;b" with rights on a only returns false. String.split drops trailing empty
            // parts, so "a;b;" checks two types.
            String[] processTypes = processType.split(";");
            for (String type : processTypes) {
                WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(type);
                boolean hasRightsToDeleteGivenProcess = processRightService.
                        hasRightsToDeleteProcess(userName, workflowProcess.getId());
                if (!hasRightsToDeleteGivenProcess) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to true both when no view id is given and when the view service returns no view. In
     * every other case the view's own flag decides.
     */
    public boolean getShowSearchResultOnResult(Long viewId) {
        if (viewId == null) {
            return true;
        }
        ViewDto view = viewService.getView(viewId);
        return view == null ? true : view.isShowSearchResultOnResults();
    }

}
