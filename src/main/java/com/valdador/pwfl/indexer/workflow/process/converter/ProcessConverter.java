/*
 * Builds the search model of a process in two ways. One works from a live process object and
 * stamps it with a fresh indexing id and date. The other works from the meta rows the indexing
 * task reads and uses the id and date the task supplies. Both fill per-language name and
 * description maps from the translation files, set an end date only for a closed process, and hand
 * the header and variable-set variables to variableValueConverter. The meta path also sets the
 * deadline and always sets the object version, which the live path sets only for a process entity.
 */
package com.valdador.pwfl.indexer.workflow.process.converter;

import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a process of the process service into the model that the search server indexes: its
 * details (the name in each language that has a translation file), its header variables and its
 * variable sets.
 */
@Component
public class ProcessConverter {

	@Autowired
	private VariableValueConverter variableValueConverter;

	public ProcessModel convert(Process process) {
		ProcessDefinition definition = process.getProcessDefinition();
		// The key names the process definition within its package; the raw name is the fallback
		// for a language without a translation.
		String key = XpdlKey.forPackage(definition.getPackageId()).forProcess(definition.getProcessDefinitionId()).getKey();
		Map<String, String> names = new HashMap<>();
		Map<String, String> descriptions = new HashMap<>();
		// Keys are language codes, so two supported locales of one language leave a single entry,
		// the one written later. The description is the same text in every language.
		for (Locale locale : TranslationUtils.getSupportedTranslationsFiles().keySet()) {
			names.put(locale.getLanguage(), new I18Nxpdl(locale).getStringWithDefault(key, process.getRawName()));
			descriptions.put(locale.getLanguage(), process.getDescription());
		}
		// Only an entity carries the object version and the requester, so for any other process
		// both stay null.
		ProcessEntity entity = process instanceof ProcessEntity ? (ProcessEntity) process : null;
		ProcessDetails details = ProcessDetails.builder()
				.processId(process.getProcessId())
				.packageId(definition.getPackageId())
				.processDefId(definition.getProcessDefinitionId())
				.packageVersion(definition.getProcessDefinitionVersion())
				.name(names)
				.description(descriptions)
				.state(process.getState())
				.createdDate(process.getCreatedTime())
				.startedDate(process.getStartedTime())
				.endDate(ProcessState.isOpen(process.getState()) ? null : process.getLastStateTime())
				.version(entity == null ? null : entity.getObjectVersion())
				.initiator(entity == null || entity.getResourceRequesterId() == null ? null
						: UserModel.builder().userName(entity.getResourceRequesterId()).build())
				.build();
		ProcessVariables variables = variableValueConverter.buildProcessVariableValues(process);
		// Each call takes a new random id and the current time, so converting the same process
		// twice gives two distinct indexing ids.
		return ProcessModel.builder()
				.indexingId(UUID.randomUUID().toString())
				.indexingDate(new Date())
				.processDetails(details)
				.headerVariables(variables.getHeaderVariables())
				.variableSetVariables(variables.getVariableSetVariables())
				.build();
	}

	/**
	 * The same model from the rows that the indexing task reads: the process's meta and its
	 * variables' rows, with the task's indexing id and date.
	 */
	public ProcessModel convertFromMeta(ProcessMeta process, List<ProcessDataMeta> variablesMeta, String indexingId, Date indexingDate) {
		// A null list of variable rows is treated as empty, so a process without variables still
		// converts.
		ProcessVariables variables = variableValueConverter.buildProcessVariableValuesFromMeta(process,
				variablesMeta == null ? Collections.emptyList() : variablesMeta);
		return ProcessModel.builder()
				.indexingId(indexingId)
				.indexingDate(indexingDate)
				.processDetails(convertDetailsFromMeta(process))
				.headerVariables(variables.getHeaderVariables())
				.variableSetVariables(variables.getVariableSetVariables())
				.build();
	}

	/**
	 * The details of a process from its meta row; the engine keeps its times as milliseconds, and
	 * none as null or 0.
	 */
	public ProcessDetails convertDetailsFromMeta(ProcessMeta process) {
		String key = XpdlKey.forPackage(process.getPackageId()).forProcess(process.getProcessDefinitionId()).getKey();
		Map<String, String> names = new HashMap<>();
		Map<String, String> descriptions = new HashMap<>();
		for (Locale locale : TranslationUtils.getSupportedTranslationsFiles().keySet()) {
			names.put(locale.getLanguage(), new I18Nxpdl(locale).getStringWithDefault(key, process.getName()));
			descriptions.put(locale.getLanguage(), process.getDescription());
		}
		// The definition version becomes a Long, with null staying null. The end date is set only
		// once the state is no longer open, so a running process has none.
		return ProcessDetails.builder()
				.processId(process.getProcessId())
				.packageId(process.getPackageId())
				.processDefId(process.getProcessDefinitionId())
				.packageVersion(process.getProcessDefinitionVersion() == null ? null : Long.valueOf(process.getProcessDefinitionVersion()))
				.name(names)
				.description(descriptions)
				.state(process.getProcessState())
				.createdDate(toDate(process.getCreatedTime()))
				.startedDate(toDate(process.getStartedTime()))
				.endDate(ProcessState.isOpen(process.getProcessState()) ? null : toDate(process.getLastStateTime()))
				.deadlineDate(toDate(process.getLimitTime()))
				.version((long) process.getObjectVersion())
				.initiator(process.getResourceRequesterId() == null ? null
						: UserModel.builder().userName(process.getResourceRequesterId()).build())
				.build();
	}

	private static Date toDate(Long milliseconds) {
		// Null, zero and negative values all mean no time: 0 gives null, and 1000 gives a date one
		// second after the epoch.
		return milliseconds == null || milliseconds <= 0 ? null : new Date(milliseconds);
	}
}
