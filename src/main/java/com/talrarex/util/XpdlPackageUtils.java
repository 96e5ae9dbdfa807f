package com.talrarex.util;

import lombok.SneakyThrows;

import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Reads XPDL text into the engine's package.
 */
public final class XpdlPackageUtils {

	private XpdlPackageUtils() {
	}

	@SneakyThrows
	public static Package parseXpdlToPackage(String xpdl) {
		return XMLUtil.parse(xpdl);
	}
}
