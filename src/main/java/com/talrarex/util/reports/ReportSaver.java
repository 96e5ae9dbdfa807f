/*
 * Writes edits from a report form back to a stored report. The constructor loads the report named
 * by the form's reportId and fails if it is not found. save first updates the name, description
 * and two on/off flags. After that it updates either the variables, for view reports, or the
 * query, for SQL reports, depending on the form's reportType.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view._SQLView;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;

public class ReportSaver {
	private static Logger log = Logger.getLogger(ReportSaver.class);

	private ReportsTable table;
	private DynaActionForm form;
	private DBManagement dbm;
	private long id;

	/**
	 * Long.parseLong throws if reportId is not numeric. A missing report ends in a plain
	 * Exception.
	 */
	public ReportSaver(DynaActionForm form) throws Exception {
		this.form = form;
		dbm = new DBManagement();
		String id = (String) form.get("reportId");
		this.id = Long.parseLong(id);
		table = dbm.getReport(id);

		if (table == null) {
			throw new Exception("There is no report in database (id = " + id
					+ ")");
		}
	}

	private void changeReportTable() {
		String reportName = (String) form.get("reportName");
		String reportDesc = (String) form.get("reportDescr");
		String showForm = (String) form.get("showFormOnResult");
		// Checkbox values are reduced to exactly "on" or "off", and anything else, including null,
		// becomes "off".
		showForm = "on".equals(showForm) ? "on" : "off";
		String canFilter = (String) form.get("canFilterResult");
		canFilter = "on".equals(canFilter) ? "on" : "off";

		table.setReportName(reportName);
		table.setReportDescr(reportDesc);
		table.setShowFormOnResult(showForm);
		table.setCanFilterResult(canFilter);

		dbm.changeReport(table);
		log.debug("Zmieniono podstawowe dane raportu.");
	}

	private void changeReportVariables() {
		ReportVariableForm[] formVars = (ReportVariableForm[]) form.get("variable");
		// Nothing is changed when the array is empty or its first entry is null or has no name.
		if (formVars != null && formVars.length != 0 && formVars[0] != null) {
			if (formVars[0].getName() == null) {
				log.debug("Nie zmieniono zmiennych raportu - nie podano zmiennych.");
			} else {
				List<ReportVariableTable> dbVars = dbm.GetAllVariableInReport(Long.toString(id));
				// Form variables are paired with the stored ones by position. Each updated row
				// takes the id of the stored variable at the same index.
				for (int i = 0; i < dbVars.size(); i++) {
					ReportVariableTable table = new ReportVariableTable(
							formVars[i], Long.toString(id));
					try {
						ReportVariableTable var = dbVars.get(i);
						Long varId = var.getId();
						table.setId(varId);
					} catch (Exception e) {
						table.setId(null);
					}
					dbm.updateReportVariable(table);
					log.debug("Uaktualniono zmienną raportu o id = "
							+ Long.toString(table.getId()));
				}
			}
		} else {
			log.debug("Nie zmieniono zmiennych raportu - nie podano zmiennych.");
		}
	}

	private void changeReportQuery() throws SQLException {
		String sql = (String) form.get("sqlQuery");
		if (sql == null || sql.equals("")) {
			log.debug("Nie zmieniono zapytania - nie podano zapytania.");
		} else {
			String user = table.getUserName();
			long viewId = table.getViewId();
			// The new SQL is saved as a view under the report's name. The form's variable array is
			// then refilled with one entry per view column.
			View view = new _SQLView(sql, user, viewId);
			view.save(table.getReportName());

			ReportVariableForm[] rvf = new ReportVariableForm[view.size()];
			view.populate(rvf);
			form.set("variable", rvf);
			log.debug("Zmieniono zapytanie.");
		}
	}

	/**
	 * Other report types get only the basic field update.
	 */
	public void save() throws SQLException {
		changeReportTable();
		String reportType = (String) form.get("reportType");

		if (ReportsTable.REPORT_TYPE_VIEW.equals(reportType)) {
			changeReportVariables();
		} else if (ReportsTable.REPORT_TYPE_SQL.equals(reportType)) {
			changeReportQuery();
		}
	}
}
