/*
 * Parses two sets of data fields into one process each and lets a context scanned over the
 * comparer's package build the comparer. It compares the base set with the changed set, and
 * flattens each resulting element and its children into one string so the whole tree is checked in
 * one assertion.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;

import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The differences of a process's variables between two package versions, as the component scan
 * makes the comparer: deleted, added and changed variables, and their changed extended attributes.
 */
class XpdlDifferencesVariablesTest {

	/**
	 * Wraps the given data fields in a package with a single process w and returns them as
	 * elements.
	 */
	private static List<DataField> variables(String dataFields) throws Exception {
		WorkflowProcess process = (WorkflowProcess) XMLUtil.parse("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='p' Name='p'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='w' Name='w'><DataFields>" + dataFields
				+ "</DataFields></WorkflowProcess></WorkflowProcesses></Package>").getWorkflowProcesses().get(0);
		return process.getDataFields().toElements();
	}

	/**
	 * An element's own differences are joined by commas, then its children follow in brackets, one
	 * level deeper on each recursion. A leaf ends in [].
	 */
	private static String describe(XpdlElement element) {
		return element.getDifferences().stream().map(XpdlDifferencesVariablesTest::describe).collect(Collectors.joining(","))
				+ element.getChildren().stream().map(XpdlDifferencesVariablesTest::describe).collect(Collectors.joining(",", "[", "]"));
	}

	private static String describe(XpdlElementDifference d) {
		// Renders a difference as modification, kind, then old>new; a missing side prints as null.
		return d.getModificationType() + " " + d.getXpdlElementDifferenceType() + " " + d.getOldValue() + ">" + d.getNewValue();
	}

	@Test
	void deletedAddedAndChangedVariablesAreListedInOrder() throws Exception {
		List<DataField> base = variables("<DataField Id='a' Name='A'><DataType><BasicType Type='STRING'/></DataType><InitialValue>x</InitialValue><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='SUBTYPE' Value='DATE'/><ExtendedAttribute Name='ARRAY' Value='true'/></ExtendedAttributes></DataField>"
				+ "<DataField Id='gone' Name='Gone'><DataType><BasicType Type='STRING'/></DataType></DataField>");
		List<DataField> changed = variables("<DataField Id='a' Name='A2'><DataType><BasicType Type='INTEGER'/></DataType><InitialValue>y</InitialValue><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='SUBTYPE' Value='TEXT'/><ExtendedAttribute Name='FORMAT' Value='#'/></ExtendedAttributes></DataField>"
				+ "<DataField Id='new' Name='New'><DataType><BasicType Type='STRING'/></DataType></DataField>");
		// Scanning the package gives the comparer whatever beans it needs from that package;
		// try-with-resources closes the context afterwards.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(XpdlDifferencesVariables.class.getPackageName())) {
			List<XpdlElement> differences = context.getBean(XpdlDifferencesVariables.class).getVariablesDifferences(base, changed, null, "2");
			// Variable a keeps its id, so it is one MODIFIED entry with name, type and initial
			// value, and its children hold the extended attributes. SUBTYPE DATE>TEXT shows as a
			// changed value, ARRAY is deleted and FORMAT is added. Then gone is deleted and new is
			// added, in that order.
			assertEquals(List.of("MODIFIED NAME A>A2,MODIFIED TYPE STRING>INTEGER,MODIFIED VALUE x>y[MODIFIED VALUE DATE>TEXT[],DELETED EXTENDED_ATTRIBUTE ARRAY>null[],"
					+ "ADDED EXTENDED_ATTRIBUTE null>FORMAT[]]", "DELETED VARIABLE gone>null[]", "ADDED VARIABLE null>new[]"),
					differences.stream().map(XpdlDifferencesVariablesTest::describe).collect(Collectors.toList()));
		}
	}
}
