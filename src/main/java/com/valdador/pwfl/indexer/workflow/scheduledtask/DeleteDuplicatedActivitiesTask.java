/*
 * Removes repeated runs of a given sequence of activity definitions from the processes listed by a
 * process view. The view is evaluated page by page, BUFFER_SIZE rows at a time. For each process
 * row, its closed activities are scanned for non-overlapping matches of the sequence, and
 * sequencesToLeave decides which matches survive. Activities in the other matches are gathered per
 * process, deleted through ActivityService, and removed from the activity index when the Elastic
 * feature is on. The run executes as the admin user and reports how many processes were cleaned,
 * how many the view found, and how many activities were deleted.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@ScheduledTaskScript("scripts/delete-duplicated-activities-form.js")
public class DeleteDuplicatedActivitiesTask {

    private static final Logger log = LoggerFactory.getLogger(DeleteDuplicatedActivitiesTask.class);

    /**
     * Page size for each view evaluation; the offset into the view grows by this amount after each
     * page.
     */
    private static final int BUFFER_SIZE = 100;

    @Autowired
    private ViewEvaluator viewEvaluator;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private Experimental experimental;

    @Autowired
    private ActivitySyncIndexingService activitySyncIndexingService;

    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;

    @Autowired
    private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;

    @Autowired
    private ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // sequencesToLeave is a plain string that must equal a SequencesToLeave constant name
        // exactly; any other value makes valueOf throw during processing.
        builder.id("delete-duplicated-activities-scheduled-task")
                .name("delete_duplicated_activities_name")
                .description("delete_duplicated_activities_desc")
                .parameter()
                .id("viewId")
                .name("Widok")
                .description("delete_duplicated_activities_parameter_view_desc")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("activitySequence")
                .name("delete_duplicated_activities_parameter_activity_sequence_name")
                .description("delete_duplicated_activities_parameter_activity_sequence_desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("sequencesToLeave")
                .name("delete_duplicated_activities_parameter_sequences_to_leave_name")
                .description("delete_duplicated_activities_parameter_sequences_to_leave_desc")
                .type(Types.STRING)
                .create()
                .create();
    }

    public ScheduledTaskResult execute(@Param("viewId") Long viewId, @Param("activitySequence") String[] activitySequence,
            @Param("sequencesToLeave") String sequencesToLeaveString,
            ProgressHolder progressHolder, org.apache.log4j.Logger logger) throws IOException {
        try {
            // The admin context is set before any lookup, and the finally block clears it on every
            // exit, including early returns and exceptions.
            UserContext.activate("admin");

            // A null or empty sequence is rejected before the view is read.
            if (activitySequence == null || activitySequence.length == 0) {
                return new ScheduledTaskResult(messageHelper.getMessage("Nie_podano_sekwencji_zadan"), false);
            }

            // The view's search variables are mapped to a search model only to tell whether it
            // searches activities; such views are refused because each row must supply a process
            // id.
            List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(viewId);

            SearchFormModelDto searchFormModelDto = viewVariablesToSearchModelMapper.map(searchVariablesForView);

            boolean isActivitySearch = advanceProcessSearchHelper.isActivitySearch(searchFormModelDto);

            if (isActivitySearch) {
                return new ScheduledTaskResult(messageHelper.getMessage("Zadanie_wspiera_tylko_widoki_procesowe"), false);
            }

            int start = 0;

            // The first page is fetched outside the loop because its total also supplies the
            // found-processes figure for the result message.
            ViewResult viewResult = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, false);

            List<ViewResultRow> resultRows = viewResult.getData();

            long cleanedProcessesCount = 0;
            long deletedActivitiesCount = 0;
            long foundProcesses = viewResult.getTotal();

            // Paging stops at the first empty page; a page with no matching process still advances
            // the offset.
            while (resultRows.size() > 0) {
                // Built fresh for each page, so the deletions for one page happen before the next
                // page is evaluated.
                Map<String, List<Activity>> processIdsToActivitiesMap = new HashMap<>();

                for (ViewResultRow resultRow : resultRows) {
                    String processId = resultRow.getProcessId();
                    // Matching is by position, so the order of the closed activities returned by
                    // the finder decides which runs count as consecutive.
                    List<Activity> activities = activityFinder.findClosedActivities(processId);
                    List<List<Activity>> matchingSequences = findMatchingSequences(activities, activitySequence);

                    if (matchingSequences.isEmpty()) {
                        continue;
                    }

                    // A single match is the only run and is always kept.
                    if (matchingSequences.size() == 1) {
                        continue;
                    }

                    // With three matches M0, M1 and M2, FIRST deletes M1 and M2, LAST deletes M0
                    // and M1, and FIRST_LAST deletes only M1.
                    switch (SequencesToLeave.valueOf(sequencesToLeaveString)) {
                        case FIRST:
                            matchingSequences.remove(0);
                            // The surviving match views are flattened into one new list, so
                            // deleting later does not work through subList views of the finder's
                            // list.
                            processIdsToActivitiesMap.put(processId, matchingSequences.stream().flatMap(Collection::stream).collect(Collectors.toList()));
                            break;
                        case LAST:
                            matchingSequences.remove(matchingSequences.size() - 1);
                            processIdsToActivitiesMap.put(processId, matchingSequences.stream().flatMap(Collection::stream).collect(Collectors.toList()));
                            break;
                        case FIRST_LAST:
                            // With exactly two matches, FIRST_LAST keeps both, so the process gets
                            // no map entry and is not counted as cleaned.
                            if (matchingSequences.size() > 2) {
                                matchingSequences.remove(0);
                                matchingSequences.remove(matchingSequences.size() - 1);
                                processIdsToActivitiesMap.put(processId, matchingSequences.stream().flatMap(Collection::stream).collect(Collectors.toList()));
                            }
                            break;
                    }
                }

                for (Map.Entry<String, List<Activity>> entry : processIdsToActivitiesMap.entrySet()) {
                    // Database deletion comes first; the index is then given the same process id
                    // together with the ids of the deleted activities.
                    activityService.deleteActivities(entry.getValue());

                    if (experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
                        activitySyncIndexingService.deleteActivities(ImmutableMap.of(entry.getKey(),
                                entry.getValue()
                                        .stream()
                                        .map(Activity::getActivityId)
                                        .collect(Collectors.toList())));
                    }

                    // Each map entry holds at least one match of a non-empty sequence, so every
                    // process counted here lost at least one activity.
                    cleanedProcessesCount++;
                    deletedActivitiesCount += entry.getValue().size();
                }

                start += BUFFER_SIZE;

                resultRows = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, false).getData();
            }

            // The message arguments are passed in order: cleaned processes, total found by the
            // view, and deleted activities.
            return new ScheduledTaskResult(messageHelper.getMessage("delete_duplicated_activities_result",
                    cleanedProcessesCount, foundProcesses, deletedActivitiesCount), true);
        } catch (ViewDoesNotExistException exception) {
            // A missing view is reported with its id instead of letting the exception propagate;
            // the finally block still clears the user context.
            return new ScheduledTaskResult(messageHelper.getMessage("Widok_nie_istnieje", viewId), false);
        } finally {
            UserContext.deactivate();
        }
    }

    /**
     * Returns every non-overlapping position where the activity definition ids contain the sequence, in order.
     * Each match is a subList view over the given activities.
     */
    private List<List<Activity>> findMatchingSequences(List<Activity> activities, String[] activitySequence) {
        List<List<Activity>> matchingSequences = new ArrayList<>();

        List<String> activitySequenceList = Arrays.asList(activitySequence);

        // These ids line up with the activities list by index, so a match position found here
        // slices the same range out of activities.
        List<String> activityDefIds = new ArrayList<>();

        for (Activity activity : activities) {
            activityDefIds.add(activity.getActivityDefinitionId());
        }

        // Each search resumes right after the end of the previous match
        for (int fromIndex = 0; fromIndex <= activityDefIds.size() - activitySequenceList.size();) {
            // The search runs on the tail that starts at fromIndex, so the returned index is
            // relative to that tail. For example, with ids A,B,C,A,B and sequence A,B, the second
            // search on C,A,B returns 1, which gives foundIndex 3.
            int matchIndex = Collections.indexOfSubList(activityDefIds.subList(fromIndex, activityDefIds.size()), activitySequenceList);

            if (matchIndex == -1) {
                break;
            }

            int foundIndex = fromIndex + matchIndex;
            // Matches do not overlap. For ids A,B,A,B,A and sequence A,B,A, only the match at 0
            // is taken, so no activity belongs to two matches.
            matchingSequences.add(activities.subList(foundIndex, foundIndex + activitySequence.length));

            // When fewer ids remain than the sequence length, the loop condition fails and the
            // search ends; with fewer ids in total, the loop never runs and the list is empty.
            fromIndex = foundIndex + activitySequence.length;
        }

        return matchingSequences;
    }

    /**
     * Constant names form the accepted values of the sequencesToLeave parameter and are
     * case-sensitive.
     */
    enum SequencesToLeave {FIRST, LAST, FIRST_LAST}
}
