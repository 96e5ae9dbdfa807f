package com.valdador.pwfl.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadUtils {

	/**
	 * The stack trace of an exception made to record where something began, as text.
	 */
	public static String getStacktraceText(Throwable stacktraceContainer) {
		StringWriter writer = new StringWriter();
		stacktraceContainer.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
