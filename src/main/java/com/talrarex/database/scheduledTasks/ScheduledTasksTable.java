/*
 * Describes one scheduled task as a mutable bean: the class and method names to run, activity
 * flags, run dates, an optional hour window and working limit, a repeat period stored as a count
 * plus a PeriodUnit, plan-mode settings, and lists of parameters, notifications and history.
 * Several constructors chain to set the core fields. The one taking milliseconds turns the period
 * into the largest whole unit among days, hours and minutes and marks the plan periodic.
 * toScheduledTaskInstanceInfo copies a small summary into a separate info object.
 */
package com.talrarex.database.scheduledTasks;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduledTasksTable {

	private Long id;
	private String name;
	private String description;
	private Boolean is_active;
	private Boolean is_processing;
	private Boolean saveHistory;

	private String class_name;
	private String method_name;
	private Date first_run; // data i czas pierwszego uruchomienia
	private Date next_run;  // data i czas kolejnego uruchomienia (zakładając że run_once == FALSE)
	private Date last_run;  // data i czas poprzedniego uruchomienia (może być starsza niż next_run)
    private Integer startingHour;
    private Integer endingHour;
    private Long maxWorkingMinutes;
	private Boolean run_once;  // czy przy starcie taska usuwać go z bazy (true = usuwać)
	/**
	 * The period is periodValue counts of periodUnit, for example 2 with HOURS.
	 * setPeriod_miliseconds sets both together, while the plain setters change each one on its
	 * own.
	 */
	private Long periodValue;
	private PeriodUnit periodUnit;
	private ScheduledTaskCategory category;
	/**
	 * Every constructor leaves this null except the millisecond one, which sets it to PERIODIC.
	 * daysFromMonthEnd, targetHour and targetMinute below are set only through their setters.
	 */
	private PlanMode planMode;
	private Integer daysFromMonthEnd;
	private Integer targetHour;
	private Integer targetMinute;
	
	/**
	 * These lists start empty, so their getters return non-null until a setter replaces them. The
	 * getters hand out the stored list itself, so a caller's changes alter this task's list.
	 */
	private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<>();
	private List<ScheduledTaskUserNotification> userNotifications = new ArrayList<>(); 
	private List<ScheduledTaskEmailNotification> emailNotifications = new ArrayList<>(); 
	
    /**
     * Has no initializer, so it stays null until setHistoryEntries is called.
     */
    private List<ScheduledTaskHistory> historyEntries;

	{
		// Runs before every constructor body, so is_processing starts FALSE for all constructors.
		// is_active also starts FALSE, but the argument constructors then overwrite it, with null
		// as well if null is passed.
		is_active = Boolean.FALSE;
		is_processing = Boolean.FALSE;
	}
	
	public ScheduledTasksTable() {
	}
	
	/**
	 * Delegates with run_once false. saveHistory, category, periodUnit and planMode stay null.
	 */
	public ScheduledTasksTable(String name, String description,
			Boolean is_active, String class_name, String method_name,
			Date first_run, Date next_run, Date last_run, Long periodValue) {
		this(name, description, is_active,
				class_name, method_name,
				first_run, next_run, last_run, false, periodValue);
	}
	
	/**
	 * Sets only the core fields. periodUnit, saveHistory, category and planMode stay null, so
	 * periodValue has no unit until setPeriodUnit is called.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active,
			String class_name, String method_name, Date first_run,
			Date next_run, Date last_run, Boolean run_once, Long periodValue) {
		this.name=name;
		this.description = description;
		this.is_active=is_active;
		this.class_name=class_name;
		this.method_name=method_name;
		this.first_run = first_run;
		this.next_run=next_run;
		this.last_run=last_run;
		this.run_once=run_once;
		this.periodValue = periodValue;
	}
	
	/**
	 * Same as the shorter form, plus saveHistory and category. periodUnit and planMode still stay
	 * null.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active,
			String class_name, String method_name, Date first_run,
			Date next_run, Date last_run, Boolean run_once, Long periodValue,
			Boolean saveHistory, ScheduledTaskCategory category) {
		this.name=name;
		this.description = description;
		this.is_active=is_active;
		this.class_name=class_name;
		this.method_name=method_name;
		this.first_run = first_run;
		this.next_run=next_run;
		this.last_run=last_run;
		this.run_once=run_once;
		this.periodValue = periodValue;
		this.saveHistory = saveHistory;
		this.category = category;
	}

	/**
	 * A periodic task whose period is given in milliseconds.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active,
			String class_name, String method_name, Date first_run,
			Date next_run, Date last_run, Long period_miliseconds,
			Boolean saveHistory, ScheduledTaskCategory category) {
		// The chained call passes run_once false and a null periodValue, which
		// setPeriod_miliseconds then replaces together with periodUnit. A period that is not a
		// positive whole number of minutes makes this constructor throw IllegalArgumentException.
		this(name, description, is_active, class_name, method_name, first_run, next_run, last_run, false, null, saveHistory, category);
		setPeriod_miliseconds(period_miliseconds);
		this.planMode = PlanMode.PERIODIC;
	}

	/**
	 * Copies only id, name, description and the active flag. Dates, period and lists are not
	 * carried into the info object.
	 */
	public ScheduledTaskInstanceInfo toScheduledTaskInstanceInfo() {
		ScheduledTaskInstanceInfo scheduledTaskInfo = new ScheduledTaskInstanceInfo();
		scheduledTaskInfo.setDescription(getDescription());
		scheduledTaskInfo.setId(getId());
		scheduledTaskInfo.setActive(getIs_active());
		scheduledTaskInfo.setName(getName());
		return scheduledTaskInfo;
	}

// -----------------------------------------------------------------------------
// SETTERY I GETTERY:
// -----------------------------------------------------------------------------
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIs_active() {
		return is_active;
	}

	public void setIs_active(Boolean is_active) {
		this.is_active = is_active;
	}

	public Boolean getIs_processing() {
		return is_processing;
	}
	public void setIs_processing(Boolean is_processing) {
		this.is_processing = is_processing;
	}
	public Boolean getSaveHistory() {
		return saveHistory;
	}
	public void setSaveHistory(Boolean saveHistory) {
		this.saveHistory = saveHistory;
	}
	public Long getMaxWorkingMinutes() {
		return maxWorkingMinutes;
	}
	
	public void setMaxWorkingMinutes(Long maxWorkingMinutes) {
		this.maxWorkingMinutes = maxWorkingMinutes;
	}

	public ScheduledTaskCategory getCategory() {
		return category;
	}
	
	public void setCategory(ScheduledTaskCategory category) {
		this.category = category;
	}
	
	public PlanMode getPlanMode() {
		return planMode;
	}

	public void setPlanMode(PlanMode planMode) {
		this.planMode = planMode;
	}

	public Integer getDaysFromMonthEnd() {
		return daysFromMonthEnd;
	}

	public void setDaysFromMonthEnd(Integer daysFromMonthEnd) {
		this.daysFromMonthEnd = daysFromMonthEnd;
	}

	public Integer getTargetHour() {
		return targetHour;
	}

	public void setTargetHour(Integer targetHour) {
		this.targetHour = targetHour;
	}

	public Integer getTargetMinute() {
		return targetMinute;
	}

	public void setTargetMinute(Integer targetMinute) {
		this.targetMinute = targetMinute;
	}

	public Integer getStartingHour() {
		return startingHour;
	}
	
	public void setStartingHour(Integer startingHour) {
		this.startingHour = startingHour;
	}
	
	public Integer getEndingHour() {
		return endingHour;
	}
	
	public void setEndingHour(Integer endingHour) {
		this.endingHour = endingHour;
	}
	
	public String getClass_name() {
		return class_name;
	}
	
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}

	public String getMethod_name() {
		return method_name;
	}

	public void setMethod_name(String method_name) {
		this.method_name = method_name;
	}
	
	public Date getFirst_run() {
		return first_run;
	}

	public void setFirst_run(Date first_run) {
		this.first_run = first_run;
	}

	public Date getNext_run() {
		return next_run;
	}

	public void setNext_run(Date next_run) {
		this.next_run=next_run;
	}
	
	public Date getLast_run() {
		return last_run;
	}

	public void setLast_run(Date last_run) {
		this.last_run=last_run;
	}

	public Boolean getRun_once() {
		return run_once;
	}

	public void setRun_once(Boolean run_once) {
		this.run_once=run_once;
	}
	

	public Long getPeriodValue() {
		return periodValue;
	}
	
	/**
	 * Changes only the count and leaves periodUnit as it was.
	 */
	public void setPeriodValue(Long period_value) {
		this.periodValue = period_value;
	}
	
	/**
	 * A period in milliseconds, kept as a whole number of days, hours or minutes: the largest of
	 * these units that holds it.
	 */
	public void setPeriod_miliseconds(Long period_miliseconds) {
		// Units are tried from largest to smallest, so the first exact divisor wins. For example,
		// 7,200,000 ms is not a whole day (86,400,000) but is 2 whole hours (3,600,000), giving
		// periodValue 2 and HOURS. MONTHS and YEARS are never chosen.
		for (PeriodUnit unit : new PeriodUnit[] {PeriodUnit.DAYS, PeriodUnit.HOURS, PeriodUnit.MINUTES}) {
			// The positive check sits inside the loop, so zero or a negative value fails all three
			// units and reaches the exception. A null argument throws NullPointerException on
			// unboxing.
			if (period_miliseconds > 0 && period_miliseconds % unit.estimateMilliseconds(1) == 0) {
				this.periodValue = period_miliseconds / unit.estimateMilliseconds(1);
				this.periodUnit = unit;
				return;
			}
		}
		// Reached when the value is not a positive multiple of 60,000 ms, for example 90,000 ms.
		// Both period fields then keep their earlier values.
		throw new IllegalArgumentException("Not a whole number of minutes: " + period_miliseconds + " ms");
	}

	public PeriodUnit getPeriodUnit() {
		return periodUnit;
	}
	
	/**
	 * Changes only the unit, and periodValue keeps its count, so switching HOURS to DAYS with
	 * value 2 turns two hours into two days.
	 */
	public void setPeriodUnit(PeriodUnit period_unit) {
		this.periodUnit = period_unit;
	}

	public List<ScheduledTasksParametersTable> getScheduled_tasks_parameters() {
		return scheduled_tasks_parameters;
	}

	/**
	 * Stores the given list reference as it is, so a null argument makes the getter return null.
	 */
	public void setScheduled_tasks_parameters(
			List<ScheduledTasksParametersTable> scheduled_tasks_parameters) {
		this.scheduled_tasks_parameters = scheduled_tasks_parameters;
	}

	public List<ScheduledTaskUserNotification> getUserNotifications() {
		return userNotifications;
	}
	public void setUserNotifications(List<ScheduledTaskUserNotification> userNotifications) {
		this.userNotifications = userNotifications;
	}
	public List<ScheduledTaskEmailNotification> getEmailNotifications() {
		return emailNotifications;
	}
	public void setEmailNotifications(List<ScheduledTaskEmailNotification> emailNotifications) {
		this.emailNotifications = emailNotifications;
	}
	public List<ScheduledTaskHistory> getHistoryEntries() {
		return historyEntries;
	}
	public void setHistoryEntries(List<ScheduledTaskHistory> historyEntries) {
		this.historyEntries = historyEntries;
	}
}
