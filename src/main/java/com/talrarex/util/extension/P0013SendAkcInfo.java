/*
 * Workflow tool entry point that takes a document number, a process id and an activity id; its
 * body does nothing.
 */
package com.talrarex.util.extension;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013SendAkcInfo
{
	public static Logger log = Logger.getLogger(P0013SendAkcInfo.class);
	
	public static void execute(AppParameter i_nrDok,AppParameter i_procId, AppParameter i_activityId)
	{
	}
}
