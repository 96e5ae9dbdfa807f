package com.valdador.pwfl.workflow.activity.locking;

import org.enhydra.shark.xpdl.elements.Tool;

/**
 * Tells the tools that open and close a loop of an activity's tools: those of the start loop and
 * end loop applications.
 */
public class LoopHandler {

	private static final String START_LOOP_APPLICATION_ID = "whileLoopStartAppId";
	private static final String END_LOOP_APPLICATION_ID = "whileLoopEndAppId";

	public static boolean isStartLoopTool(Tool tool) {
		return START_LOOP_APPLICATION_ID.equals(tool.getId());
	}

	public static boolean isEndLoopTool(Tool tool) {
		return END_LOOP_APPLICATION_ID.equals(tool.getId());
	}

	public static boolean isAnyLoopAppId(String applicationId) {
		return START_LOOP_APPLICATION_ID.equals(applicationId) || END_LOOP_APPLICATION_ID.equals(applicationId);
	}
}
