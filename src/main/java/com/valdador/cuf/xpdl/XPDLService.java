package com.valdador.cuf.xpdl;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.cuf.xpdl.definition.CheckAcceptation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * Reads the definitions that an activity's XPDL extended attributes hold.
 */
public class XPDLService {

	/** The extended attribute of one check-acceptation pair: lines "checkVarId=..." and "acceptVarId=...". */
	public static final String CHECK_ACCEPTATION = "CHECK_ACCEPTATION";

	/** The check-acceptation pairs of the activity's definition, in their order; empty when it has none. */
	public List<CheckAcceptation> getCheckAcceptationDefinitions(SharkTransaction st, String processId, String activityId) {
		List<CheckAcceptation> definitions = new ArrayList<CheckAcceptation>();
		for (ExtendedAttribute attribute : SharkFunctions.getActivityDefinition(st, processId, activityId)
				.getExtendedAttributes().getElementsForName(CHECK_ACCEPTATION)) {
			Map<String, String> values = XpdlTools.parseExtendedAttributeValueToMap(attribute.getVValue());
			definitions.add(new CheckAcceptation(values.get("checkVarId").trim(), values.get("acceptVarId").trim()));
		}
		return definitions;
	}
}
