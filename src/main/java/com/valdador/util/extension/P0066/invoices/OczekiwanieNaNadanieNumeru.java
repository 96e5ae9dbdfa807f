/*
 * Workflow tool entry point taking process, activity and transaction parameters; its body is
 * empty.
 */
package com.valdador.util.extension.P0066.invoices;

import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class OczekiwanieNaNadanieNumeru {

	public static void execute(AppParameter processParameter, AppParameter activityParameter, AppParameter _appTransactionId) {
	}
}
