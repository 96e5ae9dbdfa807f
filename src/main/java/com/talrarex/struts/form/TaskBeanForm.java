/*
 * Holds the values Struts binds from a task and process search form: text criteria for tasks and
 * processes, a few toggle values, and a show_ value for each result column. Struts fills each
 * field through its setter using the request parameter of the same property name and then calls
 * validate, which reports nothing. Every value stays a raw String, so dates, percentages and flags
 * are never parsed or checked here. Reading and interpreting them is left to the code that takes
 * the form after population.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form holding task and process search criteria and the flags selecting which
 * result columns are shown.
 */
public class TaskBeanForm extends ActionForm {

	/**
	 * Task criteria start as empty strings rather than null, so a getter returns "" until a
	 * request sets the field, unless a setter is given null.
	 */
	private String taskName = "";
	private String taskStatus = "";
	private String taskUser = "";
	private String taskStart = "";
	private String taskFinish = "";
	
	/**
	 * The second start and finish values are stored on their own; nothing in this class compares
	 * them with taskStart or taskFinish or checks their order.
	 */
	private String taskStart2 = "";
	private String taskFinish2 = "";
	
	/**
	 * The property name follows the accessor names, so a request parameter or form tag must use
	 * taskDadline exactly; renaming the getter and setter changes the bound name.
	 */
	private String taskDadline = "";
	
	/**
	 * These four toggles get no initial value, and the constructor sets only useProcessValues, so
	 * the other three read as null until they are set.
	 */
	private String useProcessValues;
	private String useTaskValues;
	private String onlyActiveTask;
	private String onlyLoggedUserTask;
	
	/**
	 * Starts as "", unlike the show_ flag for it, which starts as null.
	 */
	private String taskDeadlineName = "";
	
	/**
	 * The constructor gives this field "" in place of null.
	 */
	private String resultsInOneRow;
	
	/**
	 * The constructor gives the first five process fields "", so procType, procName, procStatus,
	 * procDescr and procInitiator never start as null.
	 */
	private String procType;
	private String procName;
	private String procStatus;
	private String procDescr;
	private String procInitiator;
	private String procStart;
	private String procFinish;
	
	/**
	 * These two, and procStart and procFinish, are not set by the constructor and start as null.
	 */
	private String procStart2;
	private String procFinish2;
	
	/**
	 * Kept as text with no range check; no conversion to a number happens in this class.
	 */
	private String realizationPercent;
	
	/**
	 * Column flags all start as null, so a caller testing them must treat null the same as an
	 * unset flag.
	 */
	private String show_taskName;
	private String show_taskStatus;
	private String show_taskUser;
	private String show_taskStart;
	private String show_taskFinish;
	private String show_taskDeadline;
	
	private String show_taskDeadlineName;
	
	/**
	 * Its property name is show_resultsInOneRow, separate from the resultsInOneRow value.
	 */
	private String show_resultsInOneRow;
	
	/**
	 * The JavaBeans property for getShow_procType is show_procType, so bound parameter names keep
	 * the underscore.
	 */
	private String show_procType;
	private String show_procName;
	private String show_procStatus;
	private String show_procDescr;
	private String show_procInitiator;
	private String show_procStart;
	private String show_procFinish;
	
	private String show_realizationPercent;

	/**
	 * Sets to "" only the fields the declarations leave null that are listed here; all other null
	 * fields stay null.
	 */
	public TaskBeanForm() {
		super();
		this.useProcessValues = "";
		this.procType = "";
		this.procName = "";
		this.procStatus = "";
		this.procDescr = "";
		this.procInitiator = "";
		this.resultsInOneRow="";
	}

	/**
	 * No validation is performed; always returns null.
	 * 
	 * @param mapping
	 * @param request
	 * @return ActionErrors
	 */
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
		// Struts treats a null result as no errors, so the populated form always reaches the
		// action.
		return null;
	}

	/**
	 * Does nothing, so values are kept between requests.
	 * 
	 * @param mapping
	 * @param request
	 */
	public void reset(final ActionMapping mapping, final HttpServletRequest request) {

	}

	/**
	 * Getters return the stored reference as it is, with no trimming or defaulting.
	 */
	public String getTaskName() {
		return taskName;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public String getTaskUser() {
		return taskUser;
	}

	public String getTaskStart() {
		return taskStart;
	}

	public String getTaskFinish() {
		return taskFinish;
	}

	public String getTaskStart2() {
		return taskStart2;
	}

	public String getTaskFinish2() {
		return taskFinish2;
	}

	/**
	 * Read side of the taskDadline property; its name must match the setter for Struts to bind it.
	 */
	public String getTaskDadline() {
		return taskDadline;
	}

	/**
	 * May return "" from the constructor or null if a request set it to null.
	 */
	public String getUseProcessValues() {
		return useProcessValues;
	}

	public String getUseTaskValues() {
		return useTaskValues;
	}

	public String getOnlyActiveTask() {
		return onlyActiveTask;
	}

	public String getOnlyLoggedUserTask() {
		return onlyLoggedUserTask;
	}

	public String getTaskDeadlineName() {
		return taskDeadlineName;
	}

	public String getResultsInOneRow() {
		return resultsInOneRow;
	}

	public String getProcType() {
		return procType;
	}

	public String getProcName() {
		return procName;
	}

	public String getProcStatus() {
		return procStatus;
	}

	public String getProcDescr() {
		return procDescr;
	}

	public String getProcInitiator() {
		return procInitiator;
	}

	public String getProcStart() {
		return procStart;
	}

	public String getProcFinish() {
		return procFinish;
	}

	public String getProcStart2() {
		return procStart2;
	}

	public String getProcFinish2() {
		return procFinish2;
	}

	public String getRealizationPercent() {
		return realizationPercent;
	}

	/**
	 * Getter and setter names define the show_taskName property used for binding.
	 */
	public String getShow_taskName() {
		return show_taskName;
	}

	public String getShow_taskStatus() {
		return show_taskStatus;
	}

	public String getShow_taskUser() {
		return show_taskUser;
	}

	public String getShow_taskStart() {
		return show_taskStart;
	}

	public String getShow_taskFinish() {
		return show_taskFinish;
	}

	public String getShow_taskDeadline() {
		return show_taskDeadline;
	}

	public String getShow_taskDeadlineName() {
		return show_taskDeadlineName;
	}

	public String getShow_resultsInOneRow() {
		return show_resultsInOneRow;
	}

	public String getShow_procType() {
		return show_procType;
	}

	public String getShow_procName() {
		return show_procName;
	}

	public String getShow_procStatus() {
		return show_procStatus;
	}

	public String getShow_procDescr() {
		return show_procDescr;
	}

	public String getShow_procInitiator() {
		return show_procInitiator;
	}

	public String getShow_procStart() {
		return show_procStart;
	}

	public String getShow_procFinish() {
		return show_procFinish;
	}

	public String getShow_realizationPercent() {
		return show_realizationPercent;
	}

	/**
	 * Setters store the argument as given, including null or surrounding spaces, which overwrites
	 * the "" defaults.
	 */
	public void setTaskName(final String taskName) {
		this.taskName = taskName;
	}

	public void setTaskStatus(final String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setTaskUser(final String taskUser) {
		this.taskUser = taskUser;
	}

	public void setTaskStart(final String taskStart) {
		this.taskStart = taskStart;
	}

	public void setTaskFinish(final String taskFinish) {
		this.taskFinish = taskFinish;
	}

	public void setTaskStart2(final String taskStart2) {
		this.taskStart2 = taskStart2;
	}

	public void setTaskFinish2(final String taskFinish2) {
		this.taskFinish2 = taskFinish2;
	}

	/**
	 * Write side of the taskDadline property.
	 */
	public void setTaskDadline(final String taskDadline) {
		this.taskDadline = taskDadline;
	}

	/**
	 * Because reset does nothing, a toggle missing from a later request keeps the value from an
	 * earlier one whenever Struts reuses this form instance.
	 */
	public void setUseProcessValues(final String useProcessValues) {
		this.useProcessValues = useProcessValues;
	}

	public void setUseTaskValues(final String useTaskValues) {
		this.useTaskValues = useTaskValues;
	}

	public void setOnlyActiveTask(final String onlyActiveTask) {
		this.onlyActiveTask = onlyActiveTask;
	}

	public void setOnlyLoggedUserTask(final String onlyLoggedUserTask) {
		this.onlyLoggedUserTask = onlyLoggedUserTask;
	}

	public void setTaskDeadlineName(final String taskDeadlineName) {
		this.taskDeadlineName = taskDeadlineName;
	}

	/**
	 * Accepts any text, and that text replaces the "" set by the constructor.
	 */
	public void setResultsInOneRow(final String resultsInOneRow) {
		this.resultsInOneRow = resultsInOneRow;
	}

	public void setProcType(final String procType) {
		this.procType = procType;
	}

	public void setProcName(final String procName) {
		this.procName = procName;
	}

	public void setProcStatus(final String procStatus) {
		this.procStatus = procStatus;
	}

	public void setProcDescr(final String procDescr) {
		this.procDescr = procDescr;
	}

	public void setProcInitiator(final String procInitiator) {
		this.procInitiator = procInitiator;
	}

	public void setProcStart(final String procStart) {
		this.procStart = procStart;
	}

	public void setProcFinish(final String procFinish) {
		this.procFinish = procFinish;
	}

	public void setProcStart2(final String procStart2) {
		this.procStart2 = procStart2;
	}

	public void setProcFinish2(final String procFinish2) {
		this.procFinish2 = procFinish2;
	}

	/**
	 * No range or format check: any string, including an empty one, is kept.
	 */
	public void setRealizationPercent(final String realizationPercent) {
		this.realizationPercent = realizationPercent;
	}

	/**
	 * Column flags are stored as given; this class never checks whether a column should be shown.
	 */
	public void setShow_taskName(final String show_taskName) {
		this.show_taskName = show_taskName;
	}

	public void setShow_taskStatus(final String show_taskStatus) {
		this.show_taskStatus = show_taskStatus;
	}

	public void setShow_taskUser(final String show_taskUser) {
		this.show_taskUser = show_taskUser;
	}

	public void setShow_taskStart(final String show_taskStart) {
		this.show_taskStart = show_taskStart;
	}

	public void setShow_taskFinish(final String show_taskFinish) {
		this.show_taskFinish = show_taskFinish;
	}

	public void setShow_taskDeadline(final String show_taskDeadline) {
		this.show_taskDeadline = show_taskDeadline;
	}

	public void setShow_taskDeadlineName(final String show_taskDeadlineName) {
		this.show_taskDeadlineName = show_taskDeadlineName;
	}

	/**
	 * Sets only the display flag and leaves resultsInOneRow unchanged.
	 */
	public void setShow_resultsInOneRow(final String show_resultsInOneRow) {
		this.show_resultsInOneRow = show_resultsInOneRow;
	}

	public void setShow_procType(final String show_procType) {
		this.show_procType = show_procType;
	}

	public void setShow_procName(final String show_procName) {
		this.show_procName = show_procName;
	}

	public void setShow_procStatus(final String show_procStatus) {
		this.show_procStatus = show_procStatus;
	}

	public void setShow_procDescr(final String show_procDescr) {
		this.show_procDescr = show_procDescr;
	}

	public void setShow_procInitiator(final String show_procInitiator) {
		this.show_procInitiator = show_procInitiator;
	}

	public void setShow_procStart(final String show_procStart) {
		this.show_procStart = show_procStart;
	}

	public void setShow_procFinish(final String show_procFinish) {
		this.show_procFinish = show_procFinish;
	}

	/**
	 * Final setter, stored like the rest with no check.
	 */
	public void setShow_realizationPercent(final String show_realizationPercent) {
		this.show_realizationPercent = show_realizationPercent;
	}

}
