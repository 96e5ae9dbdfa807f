/*
 * Builds one ActivityModel from an activity's engine rows. It combines the activity details, the
 * process details from ProcessConverter and the header and variable-set variables from
 * VariableValueConverter, stamped with the indexing run's id and date. Null row lists are treated
 * as empty.
 */
package com.valdador.pwfl.indexer.workflow.activity.converter;

import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns the rows that the indexing task reads for an activity (its meta, variables, deadlines and
 * assignments) into the model that the search server indexes, with the details of its process.
 */
@Component
public class ActivityConverter {

	@Autowired
	private ProcessConverter processConverter;

	@Autowired
	private VariableValueConverter variableValueConverter;

	public ActivityModel convertFromMeta(ActivityMeta activity, ProcessMeta process, List<ActivityDataMeta> variablesMeta,
			List<ActivityDeadlineMeta> deadlinesMeta, List<ActivityAssignmentMeta> assignmentsMeta, String indexingId, Date indexingDate) {
		// The XPDL key of the activity definition, built from the package, process definition and
		// activity definition ids. The translated name is looked up under it.
		String key = XpdlKey.forPackage(process.getPackageId()).forProcess(process.getProcessDefinitionId())
				.forActivity(activity.getActivityDefinitionId()).getKey();
		Map<String, String> names = new HashMap<>();
		Map<String, String> descriptions = new HashMap<>();
		// One entry for each language in the SupportedLanguages setting, keyed by the locale's
		// language. A name with no translation falls back to the engine's name, while the
		// description is the same untranslated text in every language.
		for (Locale locale : TranslationUtils.getSupportedTranslationsFiles().keySet()) {
			names.put(locale.getLanguage(), new I18Nxpdl(locale).getStringWithDefault(key, activity.getName()));
			descriptions.put(locale.getLanguage(), activity.getDescription());
		}
		// Assignments become users named by their resource id, and deadlines keep their exception
		// name and time limit. The end date is set only once the activity is no longer open,
		// because an open activity's last state time is not its end.
		ActivityDetails details = ActivityDetails.builder()
				.activityId(activity.getActivityId())
				.activityDefId(activity.getActivityDefinitionId())
				.name(names)
				.description(descriptions)
				.state(activity.getActivityState())
				.assignments(orEmpty(assignmentsMeta).stream()
						.map(assignment -> UserModel.builder().userName(assignment.getResourceId()).build())
						.collect(Collectors.toList()))
				.version((long) activity.getObjectVersion())
				.deadlines(orEmpty(deadlinesMeta).stream()
						.map(deadline -> ActivityDeadline.builder().name(deadline.getExceptionName())
								.date(toDate(deadline.getTimeLimit())).build())
						.collect(Collectors.toList()))
				.activatedDate(toDate(activity.getActivatedTime()))
				.endDate(ActivityState.isOpen(activity.getActivityState()) ? null : toDate(activity.getLastStateTime()))
				.performer(activity.getPerformer())
				.build();
		ProcessVariables variables = variableValueConverter.buildActivityVariableValuesFromMeta(process, orEmpty(variablesMeta));
		return ActivityModel.builder()
				.indexingId(indexingId)
				.indexingDate(indexingDate)
				.processDetails(processConverter.convertDetailsFromMeta(process))
				.headerVariables(variables.getHeaderVariables())
				.variableSetVariables(variables.getVariableSetVariables())
				.activityDetails(details)
				.build();
	}

	/**
	 * Lets the caller pass null where no rows were read, so the streams and the variable converter
	 * never see null.
	 */
	private static <T> List<T> orEmpty(List<T> rows) {
		return rows == null ? Collections.emptyList() : rows;
	}

	/**
	 * The engine keeps its times as milliseconds; none is kept as null or as 0 or less.
	 */
	private static Date toDate(Long milliseconds) {
		// For example, 0 or -1 gives null and 1000 gives one second after the epoch. A missing
		// activation, end or deadline time is therefore left null in the document.
		return milliseconds == null || milliseconds <= 0 ? null : new Date(milliseconds);
	}
}
