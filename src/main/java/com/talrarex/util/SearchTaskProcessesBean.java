/*
 * Holds one search request for processes and their tasks as plain String state: date values,
 * process and task filter values, several switches, a group of show_ values, and an array of
 * VariableListForm entries. The constructor fills every field in one call, and each field also has
 * its own getter and setter, so a caller can build the bean once or change single criteria
 * afterwards. Nothing is parsed, checked or defaulted here. Whatever strings arrive, including
 * null or empty ones, are handed back unchanged, so the code that reads the bean decides how to
 * interpret dates, switches and statuses.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

public class SearchTaskProcessesBean {

    /**
     * The fields have package access, so any class in com.talrarex.util can read or overwrite them
     * directly without the getters and setters. The array is held by reference, not copied.
     */
    VariableListForm[] variableListForm;    
    /**
     * Dates are kept as raw text with no format enforced, so readers must parse them and cope with
     * null or empty values themselves.
     */
    String sDateStart;
    String sDateFinish;
    String sDateStart2;
    String sDateFinish2;
    String sProcName;
    String sProcStatus;
    String sProcDescr;
    String sProcInitiator;
    /**
     * useProcessValues is a String rather than a boolean, so the reading code decides which text
     * counts as switched on. Null stays possible because no field is given a default.
     */
    String useProcessValues;
    
    /**
     * The task criteria follow the same rules as the process ones: free text stored exactly as
     * given, with no check that start and finish values form a valid range.
     */
    String taskName;
    String taskStatus;
    String taskUser;
    String taskStart;
    String taskFinish;
    String taskStart2;
    String taskFinish2;
    String taskDadline;
    String useTaskValues;
    /**
     * sOnlyActiveTask and sOnlyLoggedUserTask are String switches like useTaskValues, with no
     * fixed true or false values enforced by this class.
     */
    String sOnlyActiveTask;
    String sOnlyLoggedUserTask;
    String taskDeadlineName;
    
    /**
     * The show_ group is stored and returned exactly like the criteria above. Nothing in this
     * class connects a show_ value to any other field.
     */
    String show_procDescr;
    String show_procFinish;
    String show_procInitiator;
    String show_procName;
    String show_procStart;
    String show_procStatus;
    String show_procType;
    String show_realizationPercent;
    String show_taskDeadline;
    String show_taskFinish;
    String show_taskName;
    String show_taskStart;
    String show_taskStatus;
    String show_taskUser;
    String show_taskDeadlineName;
    
    /**
     * Every parameter after the first is a String taken by position. Swapping two arguments still
     * compiles and silently stores each value in the other's field. The parameter order matches
     * the field declarations above: the array, then the process criteria, then the task criteria,
     * then the show_ values.
     */
    public SearchTaskProcessesBean(VariableListForm[] variableListForm,
            String sDateStart,
            String sDateFinish,
            String sDateStart2,
            String sDateFinish2,
            String sProcName,
            String sProcStatus,
            String sProcDescr,
            String sProcInitiator,
            String useProcessValues,
            String taskName,
            String taskStatus,
            String taskUser,
            String taskStart,
            String taskFinish,
            String taskStart2,
            String taskFinish2,
            String taskDadline,
            String useTaskValues,
            String sOnlyActiveTask,
            String sOnlyLoggedUserTask,
            String taskDeadlineName,
            String show_procDescr,
            String show_procFinish,
            String show_procInitiator,
            String show_procName,
            String show_procStart,
            String show_procStatus,
            String show_procType,
            String show_realizationPercent,
            String show_taskDeadline,
            String show_taskFinish,
            String show_taskName,
            String show_taskStart,
            String show_taskStatus,
            String show_taskUser,
            String show_taskDeadlineName ) {
                
                // Each assignment stores the argument as is, so a null argument leaves a null
                // field. The caller's array is shared with this bean, so later changes to its
                // elements show up through getVariableListForm.
                this.variableListForm = variableListForm;
                this.sDateStart = sDateStart;
                this.sDateFinish = sDateFinish;
                this.sDateStart2 = sDateStart2;
                this.sDateFinish2 = sDateFinish2;
                this.sProcName = sProcName;
                this.sProcStatus = sProcStatus;
                this.sProcDescr = sProcDescr;
                this.sProcInitiator = sProcInitiator;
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
                this.sOnlyActiveTask = sOnlyActiveTask;
                this.sOnlyLoggedUserTask = sOnlyLoggedUserTask;
                this.taskDeadlineName = taskDeadlineName;
                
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
                this.show_taskDeadlineName = show_taskDeadlineName;
    }

    /**
     * Returns the stored array itself, so changing elements through the returned reference changes
     * this bean's state as well.
     */
    public VariableListForm[] getVariableListForm() {
        return this.variableListForm;
    }

    /**
     * The part after "get" starts with two capital letters, so java.beans.Introspector keeps it
     * unchanged as the property name SDateStart instead of lowering the first letter. Tools that
     * bind by property name must use that spelling, and the same holds for every accessor whose
     * name continues with a capital S.
     */
    public String getSDateStart() {
        return this.sDateStart;
    }

    public String getSDateFinish() {
        return this.sDateFinish;
    }

    public String getSDateStart2() {
        return this.sDateStart2;
    }

    public String getSDateFinish2() {
        return this.sDateFinish2;
    }

    public String getSProcName() {
        return this.sProcName;
    }

    public String getSProcStatus() {
        return this.sProcStatus;
    }

    public String getSProcDescr() {
        return this.sProcDescr;
    }

    public String getSProcInitiator() {
        return this.sProcInitiator;
    }

    /**
     * Returned as stored. Callers comparing it against a fixed text must allow for null, since the
     * constructor and setter accept null.
     */
    public String getUseProcessValues() {
        return this.useProcessValues;
    }

    public String getTaskName() {
        return this.taskName;
    }

    public String getTaskStatus() {
        return this.taskStatus;
    }

    public String getTaskUser() {
        return this.taskUser;
    }

    public String getTaskStart() {
        return this.taskStart;
    }

    public String getTaskFinish() {
        return this.taskFinish;
    }

    public String getTaskStart2() {
        return this.taskStart2;
    }

    public String getTaskFinish2() {
        return this.taskFinish2;
    }

    /**
     * getTaskDadline and getTaskDeadlineName read two separate fields, so setting one never
     * changes the other.
     */
    public String getTaskDadline() {
        return this.taskDadline;
    }

    public String getUseTaskValues() {
        return this.useTaskValues;
    }

    public String getSOnlyActiveTask() {
        return this.sOnlyActiveTask;
    }

    public String getSOnlyLoggedUserTask() {
        return this.sOnlyLoggedUserTask;
    }

    public String getTaskDeadlineName() {
        return this.taskDeadlineName;
    }

    /**
     * For getShow_ accessors the second letter is lower case, so the introspected property name
     * keeps the underscore and starts lower case, for example show_procDescr.
     */
    public String getShow_procDescr() {
        return this.show_procDescr;
    }

    public String getShow_procFinish() {
        return this.show_procFinish;
    }

    public String getShow_procInitiator() {
        return this.show_procInitiator;
    }

    public String getShow_procName() {
        return this.show_procName;
    }

    public String getShow_procStart() {
        return this.show_procStart;
    }

    public String getShow_procStatus() {
        return this.show_procStatus;
    }

    public String getShow_procType() {
        return this.show_procType;
    }

    public String getShow_realizationPercent() {
        return this.show_realizationPercent;
    }

    public String getShow_taskDeadline() {
        return this.show_taskDeadline;
    }

    public String getShow_taskFinish() {
        return this.show_taskFinish;
    }

    public String getShow_taskName() {
        return this.show_taskName;
    }

    public String getShow_taskStart() {
        return this.show_taskStart;
    }

    public String getShow_taskStatus() {
        return this.show_taskStatus;
    }

    public String getShow_taskUser() {
        return this.show_taskUser;
    }

    public String getShow_taskDeadlineName() {
        return this.show_taskDeadlineName;
    }

    /**
     * Replaces the array reference without copying. A null argument is accepted, and
     * getVariableListForm then returns null.
     */
    public void setVariableListForm(final VariableListForm[] variableListForm) {
        this.variableListForm = variableListForm;
    }

    /**
     * Setters assign without any check. Null and empty text are stored as given and returned as
     * given by the matching getter.
     */
    public void setSDateStart(final String sDateStart) {
        this.sDateStart = sDateStart;
    }

    public void setSDateFinish(final String sDateFinish) {
        this.sDateFinish = sDateFinish;
    }

    public void setSDateStart2(final String sDateStart2) {
        this.sDateStart2 = sDateStart2;
    }

    public void setSDateFinish2(final String sDateFinish2) {
        this.sDateFinish2 = sDateFinish2;
    }

    public void setSProcName(final String sProcName) {
        this.sProcName = sProcName;
    }

    public void setSProcStatus(final String sProcStatus) {
        this.sProcStatus = sProcStatus;
    }

    public void setSProcDescr(final String sProcDescr) {
        this.sProcDescr = sProcDescr;
    }

    public void setSProcInitiator(final String sProcInitiator) {
        this.sProcInitiator = sProcInitiator;
    }

    public void setUseProcessValues(final String useProcessValues) {
        this.useProcessValues = useProcessValues;
    }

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
     * Writes only taskDadline. taskDeadlineName has its own setter and is unaffected.
     */
    public void setTaskDadline(final String taskDadline) {
        this.taskDadline = taskDadline;
    }

    public void setUseTaskValues(final String useTaskValues) {
        this.useTaskValues = useTaskValues;
    }

    public void setSOnlyActiveTask(final String sOnlyActiveTask) {
        this.sOnlyActiveTask = sOnlyActiveTask;
    }

    public void setSOnlyLoggedUserTask(final String sOnlyLoggedUserTask) {
        this.sOnlyLoggedUserTask = sOnlyLoggedUserTask;
    }

    public void setTaskDeadlineName(final String taskDeadlineName) {
        this.taskDeadlineName = taskDeadlineName;
    }

    /**
     * Like the constructor, each show_ setter takes plain text. No value is restricted, so any
     * string passes through to readers.
     */
    public void setShow_procDescr(final String show_procDescr) {
        this.show_procDescr = show_procDescr;
    }

    public void setShow_procFinish(final String show_procFinish) {
        this.show_procFinish = show_procFinish;
    }

    public void setShow_procInitiator(final String show_procInitiator) {
        this.show_procInitiator = show_procInitiator;
    }

    public void setShow_procName(final String show_procName) {
        this.show_procName = show_procName;
    }

    public void setShow_procStart(final String show_procStart) {
        this.show_procStart = show_procStart;
    }

    public void setShow_procStatus(final String show_procStatus) {
        this.show_procStatus = show_procStatus;
    }

    public void setShow_procType(final String show_procType) {
        this.show_procType = show_procType;
    }

    public void setShow_realizationPercent(final String show_realizationPercent) {
        this.show_realizationPercent = show_realizationPercent;
    }

    public void setShow_taskDeadline(final String show_taskDeadline) {
        this.show_taskDeadline = show_taskDeadline;
    }

    public void setShow_taskFinish(final String show_taskFinish) {
        this.show_taskFinish = show_taskFinish;
    }

    public void setShow_taskName(final String show_taskName) {
        this.show_taskName = show_taskName;
    }

    public void setShow_taskStart(final String show_taskStart) {
        this.show_taskStart = show_taskStart;
    }

    public void setShow_taskStatus(final String show_taskStatus) {
        this.show_taskStatus = show_taskStatus;
    }

    public void setShow_taskUser(final String show_taskUser) {
        this.show_taskUser = show_taskUser;
    }

    /**
     * State changes only through the constructor and these setters. The class does not override
     * equals, hashCode or toString, so two beans holding identical criteria compare unequal and
     * print in Object's default form.
     */
    public void setShow_taskDeadlineName(final String show_taskDeadlineName) {
        this.show_taskDeadlineName = show_taskDeadlineName;
    }    

}
