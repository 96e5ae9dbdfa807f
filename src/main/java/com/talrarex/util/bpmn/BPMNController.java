package com.talrarex.util.bpmn;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.simulation.SimulationService;

/**
 * What the process pages may offer of the process models.
 */
public class BPMNController {

	/**
	 * Whether a process may be simulated: the program's context holds the simulation service.
	 */
	public static boolean isProcessSimulationAvailable() {
		return SpringContext.getInstance().getBeanNamesForType(SimulationService.class).length > 0;
	}
}
