/*
 * Builds a list of the open assignments of a process, one entry per activity, for display. Within
 * a single Shark transaction it reads the assignments of running, suspended and not-started
 * activities, grouped by activity id. For each activity it resolves a translated activity name,
 * the date of the last state change, the accepted status and the assignees' logins and full names.
 * Any failure is reported as a ServiceException carrying a localized message.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.internal.dto.ActivityAssignmentDto;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ActivityAssignmentsService {

    @Autowired
    private ProcessService processService;
    @Autowired
    private UserInfoCache userInfoCache;

    @Autowired
    private MessageHelperBean messageHelperBean;

    /**
     * The cast is needed because the transaction wrapper returns the callable's result untyped.
     * Returns an empty list when no activity in those states has assignments.
     */
    @SuppressWarnings("unchecked")
    public List<ActivityAssignmentDto> getActivityAssignments(String processId) {
        return (List<ActivityAssignmentDto>) TransactionWrapper.get()
                .doInSharkTransaction((TransactionWrapper.SharkCallable) sharkTransaction -> {
            try {
                // The three state names restrict the result to open activities; each map key is an
                // activity id with all its assignments.
                Map<String, WfAssignment[]> wfAssignmentsMap = SharkFunctions.getWfAssignments(sharkTransaction,
                        processId,
                        new String[] {"open.running", "open.not_running.suspended", "open.not_running.not_started"});
                // Only the process definition is requested; its package id is used when building
                // the translation key.
                com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,
                        new String[] {"processDefinition"});
                I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
                List<ActivityAssignmentDto> activityAssignmentDtos = new ArrayList<>();
                for (String activityId : wfAssignmentsMap.keySet()) {
                    WfAssignment[] wfAssignments = wfAssignmentsMap.get(activityId);
                    // The first assignment stands for the activity, so each array in the map must
                    // be non-empty. Its accepted status also becomes the assigned flag of the
                    // entry.
                    WfActivity wfActivity = wfAssignments[0].activity(sharkTransaction);
                    // Definition ids are looked up through the process that actually contains the
                    // activity, not through the processId argument.
                    String realProcessId = wfActivity.container(sharkTransaction).key(sharkTransaction);

                    String realProcessDefId = SharkFunctions.getProcessDefId(sharkTransaction, realProcessId);
                    String activityDefId = SharkFunctions.getActivityDefId(sharkTransaction, realProcessId, activityId);

                    List<String> assigneesLogins = getAssignees(wfAssignments, sharkTransaction);
                    // Names are joined with a bare comma; a login with no known user adds an empty
                    // name. For example, logins [a, b] where only a is known give "Full A,".
                    String assigneesFullNames = assigneesLogins.stream()
                            .map(this::getAssigneeFullName)
                            .collect(Collectors.joining(","));

                    ActivityAssignmentDto activityAssignmentDto = ActivityAssignmentDto.builder()
                            .activityId(activityId)
                            .activityName(xpdl.getString(XpdlKey.forPackage(process.getProcessDefinition().getPackageId())
                                    .forProcess(realProcessDefId)
                                    .forActivity(activityDefId).getKey()))
                            .assignDate(wfActivity.last_state_time(sharkTransaction).getTime())
                            .assigned(wfAssignments[0].get_accepted_status(sharkTransaction))
                            .assignees(assigneesFullNames)
                            .assigneesLogins(assigneesLogins)
                            .build();
                    activityAssignmentDtos.add(activityAssignmentDto);
                }
                return activityAssignmentDtos;
            } catch (Exception e) {
                // ServiceExceptions thrown while reading assignees are also caught here and
                // wrapped once more with this message.
                throw new ServiceException(messageHelperBean.getMessage("Blad_podczas_pobierania_przypisan"), e);
            }
        });
    }

    /**
     * Maps each assignment to its assignee's resource key, keeping array order. The result is
     * unmodifiable and may contain the same login twice.
     */
    private List<String> getAssignees(WfAssignment[] wfAssignments, SharkTransaction sharkTransaction) {
        return Arrays.stream(wfAssignments)
                .map(wfAssignment -> {
                    try {
                        return wfAssignment.assignee(sharkTransaction)
                                .resource_key(sharkTransaction);
                    } catch (BaseException e) {
                        // Rethrown unchecked because the stream lambda cannot throw the checked
                        // BaseException.
                        throw new ServiceException(messageHelperBean.getMessage(
                                "Blad_podczas_pobierania_loginu_uzytkownika_przypisanego_do_zadania"),
                                e);
                    }
                })
                .toList();
    }

    /**
     * Looks the login up in the user cache so repeated assignees do not each cost a fresh lookup.
     */
    private String getAssigneeFullName(String userName) {
        try {
            return userInfoCache.get(userName)
                    .getFullName();
        } catch (UserNotFoundException e) {
            return "";
        }
    }
}
