package com.talrarex.servletapi.util;

/**
 * The address under which the servlet API was last called; the views build the links to their
 * files from it.
 */
public class ServletTools
{
	private static String serverAddress;
	private static int serverPort;
	private static String contextPath;

	public static String getServerAddress() {
		return serverAddress;
	}

	public static void setServerAddress(String serverAddress) {
		ServletTools.serverAddress = serverAddress;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static void setServerPort(int serverPort) {
		ServletTools.serverPort = serverPort;
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static void setContextPath(String contextPath) {
		ServletTools.contextPath = contextPath;
	}
}
