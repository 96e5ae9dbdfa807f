/*
 * Looks objects up in the engine singleton's process and resource maps and through its XPDL
 * reader. It throws BaseException where a process, activity or definition is missing, while
 * getResource returns null for an unknown user. getInitialValue turns the XPDL basic type into a
 * Boolean, Long, Double, Date or String; with forceDefaultValueForType set, or with an empty
 * value, numbers become 0, booleans false and dates null.
 */
package org.enhydra.shark;

import java.text.SimpleDateFormat;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Stand-in for the workflow engine: looks up the engine's objects by their ids. An assignment's id
 * is its activity's id, '#' and its user's name; a process manager's name is package id, version
 * and process definition id, joined by '#'.
 */
public class SharkUtilities {

    public static WfProcessInternal getProcess(SharkTransaction t, String processId) throws BaseException {
        WfProcessImpl process = SharkEngineManager.getInstance().processes.get(processId);
        if (process == null) {
            throw new BaseException("No process " + processId);
        }
        return process;
    }

    public static WfActivityInternal getActivity(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        WfActivityWrapper activity = ((WfProcessImpl) getProcess(t, processId)).activity(activityId);
        if (activity == null) {
            throw new BaseException("No activity " + activityId + " in process " + processId);
        }
        return activity;
    }

    public static WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId,
            String username) throws BaseException {
        return ((WfActivityWrapper) getActivity(t, processId, activityId)).assignment(username);
    }

    public static String getAssignmentActivityId(String assignmentId) {
        int separator = assignmentId.indexOf('#');
        return separator < 0 ? assignmentId : assignmentId.substring(0, separator);
    }

    public static WfResourceInternal getResource(SharkTransaction t, String username) throws BaseException {
        return SharkEngineManager.getInstance().resources.get(username);
    }

    public static WorkflowProcess getWorkflowProcess(String packageId, String version, String processDefinitionId)
            throws BaseException {
        Package pkg = SharkEngineManager.getInstance().getPackage(packageId, version);
        if (pkg == null || pkg.getWorkflowProcess(processDefinitionId) == null) {
            throw new BaseException("No process definition " + processDefinitionId + " in package " + packageId
                    + " version " + version);
        }
        return pkg.getWorkflowProcess(processDefinitionId);
    }

    public static Activity getActivityDefinition(SharkTransaction t, WfActivityInternal activity,
            WorkflowProcess process, String blockActivityId) throws BaseException {
        return process.getActivity(activity.activity_definition_id(t));
    }

    public static String getProcessMgrProcDefId(String processMgrName) {
        return processMgrName.substring(processMgrName.lastIndexOf('#') + 1);
    }

    /** The initial value of a variable, as the Java type of its basic type; the type's default where none is given. */
    public static Object getInitialValue(DataField dataField, boolean forceDefaultValueForType) {
        String value = forceDefaultValueForType ? "" : dataField.getInitialValue();
        String type = dataField.getDataType().getDataTypes().getBasicType().getType();
        try {
            switch (type) {
                case "BOOLEAN":
                    return Boolean.valueOf(value);
                case "INTEGER":
                    return value.isEmpty() ? Long.valueOf(0) : Long.valueOf(value);
                case "FLOAT":
                    return value.isEmpty() ? Double.valueOf(0) : Double.valueOf(value);
                case "DATETIME":
                    return value.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
                default:
                    return value;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Initial value " + value + " of " + dataField.getId() + " is no " + type, e);
        }
    }
}
