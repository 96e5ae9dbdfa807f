/*
 * Bundles what an assignment resolver needs about one activity instance: the Shark transaction,
 * process and activity instance ids, the performer role, plus the process definition id, activity
 * definition id and XPDL activity definition looked up through SharkFunctions. The constructor
 * rejects null or blank inputs with IllegalArgumentException and performs every lookup at once, so
 * a context either exists fully populated or construction throws; nothing changes it afterwards.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activity;
import org.springframework.util.Assert;

/**
 * Holds information about activity assignment, including workflow process data
 * and BPM information.<br>
 * 
 * After creation critical properties are automatically checked in order to
 * validate if assignment context is in correct state, otherwise exception is
 * thrown.
 *
 */
public class AssignmentContext {
	
	private SharkTransaction sharkTransaction;
	private String processId;
	private String activityId;
	private String processDefinitionId;
	private String activityDefinitionId;
	private Activity activityDefinition;
	private Role role;
	
	public AssignmentContext(SharkTransaction sharkTransaction, String processId, String activityId, Role role) throws Exception {
		// The checks run before any lookup, so SharkFunctions never receives a null transaction or
		// blank id from here.
		Assert.notNull(sharkTransaction, "Shark transaction must not be null");
		Assert.hasText(processId, "Process id must not be empty");
		Assert.hasText(activityId, "Activity id must not be empty");
		Assert.notNull(role, "Role must not be null");

		this.sharkTransaction = sharkTransaction;
		this.processId = processId;
		this.activityId = activityId;
		this.role = role;
		// All three lookups use the transaction passed in, and any exception they throw leaves the
		// constructor.
		this.processDefinitionId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
		this.activityDefinitionId = SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId);
		this.activityDefinition = SharkFunctions.getActivityDefinition(sharkTransaction, processId, activityId);
	}
	
	public SharkTransaction getSharkTransaction() {
		return sharkTransaction;
	}
	
	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}
	
	public String getProcessDefinitionId() {
		return processDefinitionId;
	}
	
	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}
	
	public Activity getActivityDefinition() {
		return activityDefinition;
	}
	
	public Role getRole() {
		return role;
	}
	
	/**
	 * Only instance ids and the role are printed; resolvers' log lines and error messages embed
	 * this text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("assignment [");
		sb.append("process: ").append(processId);
		sb.append(", activity: ").append(activityId);
		sb.append(", role: ").append(role);
		sb.append("]");
		return sb.toString();
	}
	
}
