/*
 * Collects node names in call order and joins them with dots on build(). Each named method appends
 * one fixed node and returns the same builder, so calls chain. For example,
 * builder().workflow().processes().view().build() gives Workflow.Processes.view. getRightHierarchy
 * lower-cases the level it is given, so such mixed-case names still match the stored levels there.
 */
package com.talrarex.database.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the name of a right in the rights tree, its nodes joined with dots, e.g.
 * System.Archive.DocClasses.5.read.
 */
public class RightTreeBuilder {

	/**
	 * This list grows with each call and is never cleared, so calling build() again returns the
	 * earlier name plus any nodes added since.
	 */
	private final List<String> nodes = new ArrayList<>();

	public static RightTreeBuilder builder() {
		return new RightTreeBuilder();
	}

	private RightTreeBuilder node(String name) {
		nodes.add(name);
		return this;
	}

	public RightTreeBuilder system() {
		return node("System");
	}

	public RightTreeBuilder admin() {
		return node("Admin");
	}

	public RightTreeBuilder archive() {
		return node("Archive");
	}

	public RightTreeBuilder docClasses() {
		return node("DocClasses");
	}

	public RightTreeBuilder links() {
		return node("Links");
	}

	public RightTreeBuilder workflow() {
		return node("Workflow");
	}

	public RightTreeBuilder processes() {
		return node("Processes");
	}

	public RightTreeBuilder calendar() {
		return node("Calendar");
	}

	public RightTreeBuilder view() {
		return node("view");
	}

	public RightTreeBuilder stats() {
		return node("stats");
	}

	public RightTreeBuilder create() {
		return node("create");
	}

	public RightTreeBuilder read() {
		return node("read");
	}

	public RightTreeBuilder modify() {
		return node("modify");
	}

	public RightTreeBuilder delete() {
		return node("delete");
	}

	public RightTreeBuilder release() {
		return node("release");
	}

	/** A node of the caller's own, such as a document class id. */
	public RightTreeBuilder custom(Object name) {
		// String.valueOf turns a null argument into the node "null" instead of failing.
		return node(String.valueOf(name));
	}

	public String build() {
		return String.join(".", nodes);
	}
}
