package com.talrarex.util.extension;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The invoice flow's (proces_faktur) shared helpers: the amounts and dates of its forms, the columns of its tables
 * (variable sets, whose variables hold one ';'-joined cell per row) and the names of its variables.
 */
public class ClientUtils {

	/** The invoice form's dates, e.g. 2024-03-31. */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

	/** Amounts as the messages show them: two decimals, e.g. 1234.50. */
	public static final DecimalFormat DF = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/** A column of a table: its variable id and the name that the messages show. */
	public static class Column {
		private final String id;
		private final String name;

		public Column(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** Rounds half up to the given decimal places. */
	public static Double round(Double value, int places) {
		return MathFunctions.round(value, places);
	}

	/** The sum of a table column's cells ("100,50;23;" gives 123.5); blank cells count nothing. */
	public static Double sumValuesFromDTColumn(String columnValues) {
		double sum = 0;
		if (columnValues != null) {
			for (String cell : columnValues.split(";")) {
				if (!StringUtils.isBlank(cell)) {
					sum = MathFunctions.add(sum, Double.valueOf(cell.trim().replace(",", ".")));
				}
			}
		}
		return sum;
	}

	/** The name of a process definition's variable, or its id where the definition does not name it. */
	public static String getVarNameById(String packageId, String processDefId, String variableId) {
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		if (pack != null && pack.getWorkflowProcess(processDefId) != null) {
			DataFields dataFields = pack.getWorkflowProcess(processDefId).getDataFields();
			for (int i = 0; i < dataFields.size(); i++) {
				DataField dataField = (DataField) dataFields.get(i);
				if (dataField.getId().equals(variableId) && !StringUtils.isBlank(dataField.getName())) {
					return dataField.getName();
				}
			}
		}
		return variableId;
	}

	/**
	 * The check of a table (variable set) of a form, by the validator's parameters: the table's id, its name, whether
	 * it must hold a row ("true") and the columns that each row must fill, as "[column#column]".
	 */
	public static void validateVariableSet(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		int tableId = Integer.parseInt(parameters[0].getId());
		String tableName = parameters[1].getId();
		boolean notEmpty = Boolean.parseBoolean(parameters[2].getId());
		String columnIds = parameters[3].getId();
		String[] columns = StringUtils.isBlank(columnIds) ? new String[0] : columnIds.substring(1, columnIds.length() - 1).split("#");
		int rows = 0;
		String[][] cells = new String[columns.length][];
		for (int c = 0; c < columns.length; c++) {
			String value = (String) activityForm.getVariables().get(columns[c]);
			cells[c] = StringUtils.isEmpty(value) ? new String[0] : value.split(";", -1);
			rows = Math.max(rows, cells[c].length);
		}
		if (rows == 0) {
			if (notEmpty) {
				errors.addGlobalError("Tabela: <b> " + tableName + " </b> nie może być pusta.");
			}
			return;
		}
		for (int i = 0; i < rows; i++) {
			for (int c = 0; c < columns.length; c++) {
				if (i >= cells[c].length || StringUtils.isBlank(cells[c][i])) {
					errors.addVariableSetFieldError(tableId, i, columns[c], "Kolumnę: <b> " + getVarNameById(null, activityForm.getProcessDefId(), columns[c])
							+ " </b> w tabeli: <b> " + tableName + " </b> należy uzupełnić w wierszu nr: <b> " + (i + 1) + " </b>.");
				}
			}
		}
	}
}
