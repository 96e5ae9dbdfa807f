package com.valdador.pwfl.xpdl.differences;

import lombok.Builder;
import lombok.Getter;

/**
 * One difference of an element in the given package version: what it is about, how it changed,
 * and the old and new values.
 */
@Getter
@Builder
public class XpdlElementDifference {

	private final String version;
	private final XpdlElementDifferenceType xpdlElementDifferenceType;
	private final XpdlModificationType modificationType;
	private final String oldValue;
	private final String newValue;
}
