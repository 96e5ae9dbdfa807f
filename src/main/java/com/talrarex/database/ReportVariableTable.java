package com.talrarex.database;

/**
 * A variable of a report: the view column it shows, its order and sorting, and the aggregates
 * (group, sum, average, minimum, maximum, count) that the report computes on it.
 */
public class ReportVariableTable {

	private Long id;
	private String reportid;
	private String name;
	private String viewname;
	private String sortType;
	private String position;
	private String active;
	private String grouped;
	private String sum;
	private String avg;
	private String min;
	private String max;
	private String count;

	public Long getId() {
		return id;
	}

	public String getReportid() {
		return reportid;
	}

	public String getName() {
		return name;
	}

	public String getViewname() {
		return viewname;
	}

	public String getSortType() {
		return sortType;
	}

	public String getPosition() {
		return position;
	}

	public String getActive() {
		return active;
	}

	public String getGrouped() {
		return grouped;
	}

	public String getSum() {
		return sum;
	}

	public String getAvg() {
		return avg;
	}

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}

	public String getCount() {
		return count;
	}

	public ReportVariableTable() {
	}

	/**
	 * The report's variable as its form gives it (name, shown name, sorting, position, whether
	 * it is shown).
	 */
	public ReportVariableTable(com.talrarex.struts.form.ReportVariableForm form, String reportid) {
		this.reportid = reportid;
		this.name = form.getName();
		this.viewname = form.getViewname();
		this.sortType = form.getSortType();
		this.position = form.getPosition();
		this.active = form.getActive();
	}

	public void setId(Long id) {
		this.id = id;
	}
}
