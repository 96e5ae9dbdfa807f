package com.valdador.cuf.util;

import com.valdador.cuf.xpdl.XPDLService;

/**
 * The services of the client functions (CUF).
 */
public class CufServiceFactory {

	private static final XPDLService XPDL_SERVICE = new XPDLService();

	public static XPDLService getXPDLService() {
		return XPDL_SERVICE;
	}
}
