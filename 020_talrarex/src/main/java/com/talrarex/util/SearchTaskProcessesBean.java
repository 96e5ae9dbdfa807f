/*
 * Holds 34 string values and one VariableListForm array, in groups of date fields, process fields,
 * task fields, two only* flags and fourteen show_ fields. Values are stored exactly as given, with
 * no parsing, trimming or checks, so nulls and empty strings pass through untouched. The only
 * constructor takes all 35 values at once. Every field also has a getter and a setter, so the bean
 * can be filled up front and then changed one field at a time.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

public class SearchTaskProcessesBean {
	/**
	 * Holds the caller's array reference. Neither the constructor nor the setter copies it, so
	 * later changes to the array's elements show through this bean.
	 */
	VariableListForm[]		variableListForm = null;


		/**
		 * These fields are package-private and default to null. Nothing here converts the date
		 * strings, so their format is whatever the caller stores and reads back.
		 */
		String 			sDateStart 				= null;
		String 			sDateFinish				= null;
		/**
		 * The *2 fields are a separate set of values. Nothing in this class relates them to
		 * sDateStart and sDateFinish or checks their order.
		 */
		String 			sDateStart2 			= null;
		String 			sDateFinish2			= null;
		String 			sProcName		 		= null;
		String 			sProcStatus				= null;
    	String 			sProcDescr				= null;
    	String 			sProcInitiator			= null;
    	/**
    	 * useProcessValues and useTaskValues are plain strings, not booleans; any text, including
    	 * null, is stored as is.
    	 */
    	String 			useProcessValues		= null;
    	String	 		taskName    			= null;
    	String 			taskStatus				= null;
    	String 			taskUser				= null;
    	String 			taskStart				= null;
    	String 			taskFinish				= null;
    	String 			taskStart2  			= null;
    	String	 		taskFinish2				= null;
    	/**
    	 * Spelled taskDadline in the field, getter, setter and constructor parameter, while the
    	 * show_ field is show_taskDeadline. Property lookups by name must use the spelling of
    	 * each.
    	 */
    	String 			taskDadline				= null;
    	String 			useTaskValues			= null;

    	/**
    	 * Like the use* fields, these two are free-form strings; sOnlyLoggedUserTask's getter and
    	 * setter sit after the constructor.
    	 */
    	String 			sOnlyActiveTask			= null;
    	String 			sOnlyLoggedUserTask		= null;


    	/**
    	 * The fourteen show_ fields form their own group. Nothing links a show_ value to the
    	 * search field with a similar name.
    	 */
    	String show_procDescr				= null;
		String show_procFinish				= null;
		String show_procInitiator			= null;
		String show_procName				= null;
		String show_procStart				= null;
		String show_procStatus				= null;
		String show_procType				= null;
		String show_realizationPercent		= null;
		String show_taskDeadline			= null;
		String show_taskFinish				= null;
		String show_taskName				= null;
		String show_taskStart				= null;
		String show_taskStatus				= null;
		String show_taskUser				= null;

  /**
   * Under JavaBeans rules, a name that keeps two leading capitals after get or set stays as it is.
   * So this pair exposes a property named SDateStart, not sDateStart, and the same holds for the
   * other getS... accessors.
   */
  public String getSDateStart() {
    return sDateStart;
  }
  public void setSDateStart(String dateStart) {
    sDateStart = dateStart;
  }
  public String getSDateFinish() {
    return sDateFinish;
  }
  public void setSDateFinish(String dateFinish) {
    sDateFinish = dateFinish;
  }
  public String getSDateStart2() {
    return sDateStart2;
  }
  public void setSDateStart2(String dateStart2) {
    sDateStart2 = dateStart2;
  }
  public String getSDateFinish2() {
    return sDateFinish2;
  }
  public void setSDateFinish2(String dateFinish2) {
    sDateFinish2 = dateFinish2;
  }
  public String getSProcName() {
    return sProcName;
  }
  public void setSProcName(String procName) {
    sProcName = procName;
  }
  public String getSProcStatus() {
    return sProcStatus;
  }
  public void setSProcStatus(String procStatus) {
    sProcStatus = procStatus;
  }
  public String getSProcDescr() {
    return sProcDescr;
  }
  public void setSProcDescr(String procDescr) {
    sProcDescr = procDescr;
  }
  public String getSProcInitiator() {
    return sProcInitiator;
  }
  public void setSProcInitiator(String procInitiator) {
    sProcInitiator = procInitiator;
  }
  public String getUseProcessValues() {
    return useProcessValues;
  }
  public void setUseProcessValues(String useProcessValues) {
    this.useProcessValues = useProcessValues;
  }
  public String getTaskName() {
    return taskName;
  }
  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }
  public String getTaskStatus() {
    return taskStatus;
  }
  public void setTaskStatus(String taskStatus) {
    this.taskStatus = taskStatus;
  }
  public String getTaskUser() {
    return taskUser;
  }
  public void setTaskUser(String taskUser) {
    this.taskUser = taskUser;
  }
  public String getTaskStart() {
    return taskStart;
  }
  public void setTaskStart(String taskStart) {
    this.taskStart = taskStart;
  }
  public String getTaskFinish() {
    return taskFinish;
  }
  public void setTaskFinish(String taskFinish) {
    this.taskFinish = taskFinish;
  }
  public String getTaskStart2() {
    return taskStart2;
  }
  public void setTaskStart2(String taskStart2) {
    this.taskStart2 = taskStart2;
  }
  public String getTaskFinish2() {
    return taskFinish2;
  }
  public void setTaskFinish2(String taskFinish2) {
    this.taskFinish2 = taskFinish2;
  }
  public String getTaskDadline() {
    return taskDadline;
  }
  public void setTaskDadline(String taskDadline) {
    this.taskDadline = taskDadline;
  }
  public String getUseTaskValues() {
    return useTaskValues;
  }
  public void setUseTaskValues(String useTaskValues) {
    this.useTaskValues = useTaskValues;
  }
  public String getSOnlyActiveTask() {
    return sOnlyActiveTask;
  }
  public void setSOnlyActiveTask(String onlyActiveTask) {
    sOnlyActiveTask = onlyActiveTask;
  }
  public String getShow_procDescr() {
    return show_procDescr;
  }
  public void setShow_procDescr(String show_procDescr) {
    this.show_procDescr = show_procDescr;
  }
  public String getShow_procFinish() {
    return show_procFinish;
  }
  public void setShow_procFinish(String show_procFinish) {
    this.show_procFinish = show_procFinish;
  }
  public String getShow_procInitiator() {
    return show_procInitiator;
  }
  public void setShow_procInitiator(String show_procInitiator) {
    this.show_procInitiator = show_procInitiator;
  }
  public String getShow_procName() {
    return show_procName;
  }
  public void setShow_procName(String show_procName) {
    this.show_procName = show_procName;
  }
  public String getShow_procStart() {
    return show_procStart;
  }
  public void setShow_procStart(String show_procStart) {
    this.show_procStart = show_procStart;
  }
  public String getShow_procStatus() {
    return show_procStatus;
  }
  public void setShow_procStatus(String show_procStatus) {
    this.show_procStatus = show_procStatus;
  }
  public String getShow_procType() {
    return show_procType;
  }
  public void setShow_procType(String show_procType) {
    this.show_procType = show_procType;
  }
  public String getShow_realizationPercent() {
    return show_realizationPercent;
  }
  public void setShow_realizationPercent(String show_realizationPercent) {
    this.show_realizationPercent = show_realizationPercent;
  }
  public String getShow_taskDeadline() {
    return show_taskDeadline;
  }
  public void setShow_taskDeadline(String show_taskDeadline) {
    this.show_taskDeadline = show_taskDeadline;
  }
  public String getShow_taskFinish() {
    return show_taskFinish;
  }
  public void setShow_taskFinish(String show_taskFinish) {
    this.show_taskFinish = show_taskFinish;
  }
  public String getShow_taskName() {
    return show_taskName;
  }
  public void setShow_taskName(String show_taskName) {
    this.show_taskName = show_taskName;
  }
  public String getShow_taskStart() {
    return show_taskStart;
  }
  public void setShow_taskStart(String show_taskStart) {
    this.show_taskStart = show_taskStart;
  }
  public String getShow_taskStatus() {
    return show_taskStatus;
  }
  public void setShow_taskStatus(String show_taskStatus) {
    this.show_taskStatus = show_taskStatus;
  }
  public String getShow_taskUser() {
    return show_taskUser;
  }
  public void setShow_taskUser(String show_taskUser) {
    this.show_taskUser = show_taskUser;
  }
  /**
   * Returns the stored array itself, so callers can change its elements in place.
   */
  public VariableListForm[] getVariableListForm() {
    return variableListForm;
  }
  public void setVariableListForm(VariableListForm[] variableListForm) {
    this.variableListForm = variableListForm;
  }
/**
 * The only constructor. It takes the array, then 34 strings in a fixed order: four dates, four
 * process values, useProcessValues, eight task values, useTaskValues, the two only* flags and
 * fourteen show_ values. Every argument after the first is a String, so swapping two still
 * compiles and quietly puts values in the wrong fields.
 */
public SearchTaskProcessesBean(VariableListForm[] variableListForm,String dateStart, String dateFinish, String dateStart2,
      String dateFinish2, String procName, String procStatus, String procDescr,
      String procInitiator, String useProcessValues, String taskName,
      String taskStatus, String taskUser, String taskStart,
      String taskFinish, String taskStart2, String taskFinish2,
      String taskDadline, String useTaskValues, String onlyActiveTask, String onlyLoggedUserTask,
      String show_procDescr,
      String show_procFinish, String show_procInitiator,
      String show_procName, String show_procStart,
      String show_procStatus, String show_procType,
      String show_realizationPercent, String show_taskDeadline,
      String show_taskFinish, String show_taskName,
      String show_taskStart, String show_taskStatus,
      String show_taskUser) {


    this.variableListForm = variableListForm;

    // These parameter names drop the s prefix, so the assignments need no this. Where a parameter
    // shares its field's name, as below, this is required, or the parameter would be assigned to
    // itself.
    sDateStart = dateStart;
    sDateFinish = dateFinish;
    sDateStart2 = dateStart2;
    sDateFinish2 = dateFinish2;
    sProcName = procName;
    sProcStatus = procStatus;
      sProcDescr = procDescr;
      sProcInitiator = procInitiator;
      this.useProcessValues = useProcessValues;
      this.taskName = taskName;
      this.taskStatus = taskStatus;
      this.taskUser = taskUser;
      this.taskStart = taskStart;
      this.taskFinish = taskFinish;
      this.taskStart2 = taskStart2;
      this.taskFinish2 = taskFinish2;
      this.taskDadline = taskDadline;
      this.useTaskValues = useTaskValues;

      // onlyLoggedUserTask is stored here too, so the later setter is needed only to change it.
      sOnlyActiveTask			= onlyActiveTask;
      sOnlyLoggedUserTask		= onlyLoggedUserTask;

      this.show_procDescr = show_procDescr;
      this.show_procFinish = show_procFinish;
      this.show_procInitiator = show_procInitiator;
      this.show_procName = show_procName;
      this.show_procStart = show_procStart;
      this.show_procStatus = show_procStatus;
      this.show_procType = show_procType;
      this.show_realizationPercent = show_realizationPercent;
      this.show_taskDeadline = show_taskDeadline;
      this.show_taskFinish = show_taskFinish;
      this.show_taskName = show_taskName;
      this.show_taskStart = show_taskStart;
      this.show_taskStatus = show_taskStatus;
      this.show_taskUser = show_taskUser;
}

  public String getSOnlyLoggedUserTask() {
    return sOnlyLoggedUserTask;
}
  /**
   * Plain overwrite, and null is accepted.
   */
  public void setSOnlyLoggedUserTask(String onlyLoggedUserTask) {
      sOnlyLoggedUserTask = onlyLoggedUserTask;
  }


}
