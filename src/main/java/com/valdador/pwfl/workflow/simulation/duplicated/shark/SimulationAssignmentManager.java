/*
 * Engine plug-in that gives every activity of a simulation to the user who created the simulation,
 * whatever the participant or responsible users. The long getAssignments overload passes the
 * participant's package id and id or expression to the short one. The short one ignores all its
 * arguments and reads the creator from the Simulation singleton.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.shark;

import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;

import java.util.Collections;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * The assignment manager of a simulation's engine: the user who opened the simulation performs
 * each of its activities.
 */
public class SimulationAssignmentManager implements AssignmentManager {

	/**
	 * Takes no settings from the engine.
	 */
	@Override
	public void configure(CallbackUtilities cus) {
	}

	@Override
	public List getAssignments(SharkTransaction t, String packageId, String processId, String activityId,
			String performer) {
		return Collections.singletonList(Simulation.getInstance().getCreatedByUserName());
	}

	@Override
	public List getAssignments(SharkTransaction t, String engineName, String processId, String activityId,
			List userIds, List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
			List xpdlResponsibleParticipants) {
		return getAssignments(t, xpdlParticipant.pkgId, processId, activityId,
				xpdlParticipant.participantIdOrExpression);
	}
}
