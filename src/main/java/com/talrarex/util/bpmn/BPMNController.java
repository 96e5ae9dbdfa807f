package com.talrarex.util.bpmn;

/**
 * The process simulation that a process's history page offers: the simulation service keeps each
 * simulation's files under the program's home (the system property plusworkflow.home), so it is
 * available only where that is set.
 */
public class BPMNController {

	public static boolean isProcessSimulationAvailable() {
		return System.getProperty("plusworkflow.home") != null;
	}
}
