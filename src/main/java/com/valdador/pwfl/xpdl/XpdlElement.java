package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * An element of a process package in the differences between two of its versions: what changed
 * on it, the element that holds it, and the changed elements that it holds.
 */
@Getter
public class XpdlElement {

	private final XpdlElementType type;
	private final List<XpdlElementDifference> differences;
	private final XpdlElement parent;
	private final List<XpdlElement> children = new ArrayList<>();

	public XpdlElement(XpdlElementType type, List<XpdlElementDifference> differences, XpdlElement parent) {
		this.type = type;
		this.differences = differences;
		this.parent = parent;
	}

	public void addChildren(List<XpdlElement> children) {
		this.children.addAll(children);
	}
}
