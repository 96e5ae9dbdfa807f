/*
 * Finds or adds the variable that carries a DocumentsColumn on a search result and sets its
 * display position. Repeated calls reuse the first variable with that name instead of adding
 * another.
 */
package com.valdador.pwfl.features.documents;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

public class DocumentsColumnResolver {

	private static Optional<AdvanceVariable> findExistingVariable(Collection<AdvanceVariable> variables) {
		return variables.stream()
				.filter(variable -> variable.getName().equals(DocumentsColumn.DOCUMENT_COLUMN_VAR_NAME))
				.findFirst();
	}
	
	private static AdvanceVariable createEmptyVariable(AdvanceSearchResult result) {
		// Built as an inner instance bound to result, with a fresh empty DocumentsColumn as its
		// parameter, which callers later cast and fill.
		AdvanceVariable searchVariable = result.new AdvanceVariable(DocumentsColumn.DOCUMENT_COLUMN_VAR_NAME, "");
		searchVariable.setParameter(new DocumentsColumn());
		return searchVariable;
	}

	public static AdvanceVariable createVariableIfNotExists(AdvanceSearchResult result, String position) {
		ArrayList<AdvanceVariable> allVariables = result.getAlVariables();
		Optional<AdvanceVariable> optionalVariable = findExistingVariable(allVariables);
		AdvanceVariable variable = null;
		if (optionalVariable.isPresent()) {
			variable = optionalVariable.get();
			// An existing variable keeps its parameter; only its position is overwritten.
			variable.setPosition(position);
		} else {
			variable = createEmptyVariable(result);
			variable.setPosition(position);
			// Appended to the list that getAlVariables returned, after any variables already
			// there.
			allVariables.add(variable);
		}
		return variable;
	}

}
