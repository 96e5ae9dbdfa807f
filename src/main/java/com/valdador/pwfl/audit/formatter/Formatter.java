package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Turns the parameters of one audit entry into the rows shown where the audit log is read, in
 * display order. A value "old;new" records a change and is shown as "old > new".
 */
public abstract class Formatter {

	public abstract LinkedHashMap<String, String> format(HashMap<String, String> params);

	protected String translateCustomName(String name, I18NCustom i18nCustom) {
		return i18nCustom.getString(name);
	}

	/**
	 * Each entry of a ", " separated list through the custom names.
	 */
	protected String buildSymbolAndName(String value, I18NCustom i18nCustom) {
		if (value == null) {
			return null;
		}
		return Arrays.stream(value.split(", ")).map(i18nCustom::getString).collect(Collectors.joining(", "));
	}

	protected String buildSymbolAndNameChange(String value, I18NCustom i18nCustom) {
		return translateChange(value, part -> buildSymbolAndName(part, i18nCustom));
	}

	/**
	 * The process's name in the package's translations, else its name in the package, else its id.
	 */
	protected String getProcessName(String processDefId, I18Nxpdl i18nXpdl) {
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
		String name = process == null ? processDefId : process.getName();
		return pack == null ? name : i18nXpdl.getStringWithDefault(XpdlKey.forPackage(pack.getId()).forProcess(processDefId).getKey(), name);
	}

	protected String translateBooleanValue(String value, Locale locale) {
		return translateChange(value,
				part -> MessageHelper.getMessage(Boolean.parseBoolean(part) ? "Tak" : "Nie", locale));
	}

	protected String translateIndexType(String type, Locale locale) {
		return translateChange(type, part -> MessageHelper.getMessage(part, locale));
	}

	protected String translateRightLevel(String rightLevel, Locale locale) {
		return translateChange(rightLevel, part -> MessageHelper.getMessage(part, locale));
	}

	protected String translateDocumentDetachProtectionType(String type, Locale locale) {
		return translateChange(type, part -> MessageHelper.getMessage(part, locale));
	}

	private String translateChange(String value, Function<String, String> translation) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		return Arrays.stream(value.split(";", -1)).map(translation).collect(Collectors.joining(" > "));
	}
}
