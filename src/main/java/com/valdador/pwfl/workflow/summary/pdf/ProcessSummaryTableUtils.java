/*
 * Builds the tables of a process summary, either from the process's discovered variable sets or
 * from one activity's VARIABLE_SET and VARIABLE_SET_VIEW attributes. Both paths reduce their
 * source to an ordered list of data field ids and pass it to table, which makes the first id the
 * table id and joins the columns' shown names into the table name. A source that yields no ids
 * gives no table.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;
import com.valdador.pwfl.workflow.variableset.VariableSet;
import com.valdador.pwfl.workflow.variableset.VariableSetsDiscoverer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The tables of a process summary, read from the process definition: its variable sets.
 */
@Component
public class ProcessSummaryTableUtils {

	/**
	 * This order sets the order of an activity's tables: all VARIABLE_SET attributes come first,
	 * then all VARIABLE_SET_VIEW ones.
	 */
	private static final List<String> VARIABLE_SET_ATTRS = Arrays.asList("VARIABLE_SET", "VARIABLE_SET_VIEW");

	@Autowired
	private ProcessSummaryTranslationHelper translationHelper;

	/**
	 * The process's variable sets (see VariableSetsDiscoverer), their columns in id order.
	 */
	public List<ProcessSummaryPdfTable> getProcessTables(Package processPackage, String processDefId, String activityDefId,
			Map<String, String> translations, Locale locale) {
		WorkflowProcess process = processPackage.getWorkflowProcess(processDefId);
		List<ProcessSummaryPdfTable> tables = new ArrayList<>();
		for (VariableSet variableSet : new VariableSetsDiscoverer(process).discover().getVariableSets()) {
			// Columns are sorted in natural String order, so b, a10, a2 become a10, a2, b.
			List<String> columns = variableSet.getVariables().stream().sorted().collect(Collectors.toList());
			// Skipping empty sets also keeps columns.get(0) in table from failing.
			if (!columns.isEmpty()) {
				tables.add(table(columns, processPackage, processDefId, translations));
			}
		}
		return tables;
	}

	/**
	 * One table for each VARIABLE_SET or VARIABLE_SET_VIEW attribute of the activity, its columns
	 * the data fields that the attribute lists, one on each line, in their order.
	 */
	public List<ProcessSummaryPdfTable> getActivityTables(Package processPackage, String processDefId, String activityDefId,
			Map<String, String> translations, Locale locale) {
		WorkflowProcess process = processPackage.getWorkflowProcess(processDefId);
		Activity activity = process.getActivity(activityDefId);
		List<ProcessSummaryPdfTable> tables = new ArrayList<>();
		for (String attributeName : VARIABLE_SET_ATTRS) {
			// A missing activity, or a null attribute list, counts as having no attributes.
			List<ExtendedAttribute> attributes = activity == null ? null
					: activity.getExtendedAttributes().getElementsForName(attributeName);
			for (ExtendedAttribute attribute : attributes == null ? new ArrayList<ExtendedAttribute>() : attributes) {
				// Only lines naming a data field of the process stay, and a repeated id keeps only
				// its first position. For example, "a\r\nb\na" gives [a, b] when both fields
				// exist.
				List<String> columns = Arrays.stream(String.valueOf(attribute.getVValue()).split("\\r?\\n"))
						.filter(id -> process.getDataField(id) != null)
						.distinct()
						.collect(Collectors.toList());
				if (!columns.isEmpty()) {
					tables.add(table(columns, processPackage, processDefId, translations));
				}
			}
		}
		return tables;
	}

	private ProcessSummaryPdfTable table(List<String> columns, Package processPackage, String processDefId, Map<String, String> translations) {
		WorkflowProcess process = processPackage.getWorkflowProcess(processDefId);
		String name = columns.stream()
				.map(id -> {
					String translated = translationHelper.translate(id, processPackage.getId(), processDefId, translations);
					// translate gives back the id when no translation is stored, so a result equal
					// to the id falls back to the field's name, and a blank name falls back to the
					// id. Example: amount untranslated but named Amount, and note translated as
					// Remark, give "Amount, Remark".
					return translated.equals(id) ? StringUtils.defaultIfBlank(process.getDataField(id).getName(), id) : translated;
				})
				.collect(Collectors.joining(", "));
		// Two tables that start with the same field get the same id.
		return new ProcessSummaryPdfTable(columns.get(0), name, columns);
	}
}
