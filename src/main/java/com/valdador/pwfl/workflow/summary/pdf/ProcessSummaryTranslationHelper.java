package com.valdador.pwfl.workflow.summary.pdf;

import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The names that a process summary shows: the process's in the summary's language, and its
 * variables' from the package's translations.
 */
@Component
public class ProcessSummaryTranslationHelper {

	@Autowired
	private ProcessTranslationService processTranslationService;

	/** The process's name stored for the locale's language, else the name that the engine gives it. */
	public String getProcessName(Process process, Locale locale) {
		return processTranslationService.getByProcessId(process.getProcessId()).stream()
				.filter(translation -> locale.getLanguage().equals(translation.getLanguage()))
				.map(ProcessTranslationTable::getName)
				.filter(StringUtils::isNotBlank)
				.findFirst()
				.orElse(process.getName());
	}

	/** The description given to the process; no translations are stored for it. */
	public String getProcessDescription(Process process, Locale locale) {
		return StringUtils.defaultString(process.getDescription());
	}

	/** The user who started the process: its Initiator variable. */
	public String getInitiator(Map<String, Object> context) {
		return Objects.toString(context.get("Initiator"), "");
	}

	/** The variable's translated name, else its name in the package, else its id. */
	public String translate(Variable variable, String packageId, String processDefId, Map<String, String> translations) {
		String name = translation(variable.getId(), packageId, processDefId, translations);
		return name != null ? name : StringUtils.defaultIfBlank(variable.getName(), variable.getId());
	}

	/** The translated name of the data field with that id, else the id. */
	public String translate(String id, String packageId, String processDefId, Map<String, String> translations) {
		return StringUtils.defaultString(translation(id, packageId, processDefId, translations), id);
	}

	private String translation(String id, String packageId, String processDefId, Map<String, String> translations) {
		String name = translations == null ? null
				: translations.get(XpdlKey.forPackage(packageId).forProcess(processDefId).forDataField(id).getKey());
		return StringUtils.isNotBlank(name) ? name : null;
	}
}
