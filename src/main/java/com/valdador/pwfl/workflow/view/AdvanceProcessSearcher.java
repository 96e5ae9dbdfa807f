package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The process search that gives an activity one row per contractor: the search of
 * AdvanceProcessSearcherContractorsFeature, whose row holds all of an activity's contractors in its
 * taskUser column, with each such row split into one row per contractor (in the order of the
 * column). Offset and limit count the split rows; the count query that vQuery receives is the
 * feature's, which counts the activities' rows.
 */
public class AdvanceProcessSearcher {

	private static final String CONTRACTOR = "taskUser";

	public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName, Vector vQuery, boolean checkRights, boolean isExport,
			boolean onlyCount, boolean onlyQuery, boolean bSortResults) {
		// Each activity row gives at least one split row, so the first offset + limit activity rows
		// hold the page; a limit that is not positive means all rows.
		int rowsNeeded = limit > 0 ? (int) Math.min(Integer.MAX_VALUE, (long) offset + limit) : limit;
		ArrayList<AdvanceSearchResult> rows = AdvanceProcessSearcherContractorsFeature.search(searchVariables, sUserName,
				rowsNeeded, 0, iSortOrderType, sSortColumnName, vQuery, checkRights, isExport, onlyCount, onlyQuery, bSortResults);
		if (rows == null) {
			return null;
		}
		ArrayList<AdvanceSearchResult> split = new ArrayList<>();
		rows.forEach(row -> split.addAll(splitByContractor(row)));
		int from = Math.min(Math.max(offset, 0), split.size());
		int to = limit > 0 ? Math.min(from + limit, split.size()) : split.size();
		return new ArrayList<>(split.subList(from, to));
	}

	/**
	 * The row once for each contractor of its taskUser column, each with that contractor's value
	 * and shown value (the contractor and its delegations); the row itself where the column holds
	 * one contractor or none, or is not shown.
	 */
	static List<AdvanceSearchResult> splitByContractor(AdvanceSearchResult row) {
		AdvanceSearchResult.AdvanceVariable contractors = row.getAlVariables().stream()
				.filter(variable -> CONTRACTOR.equals(variable.getName())).findFirst().orElse(null);
		if (contractors == null || contractors.getValue() == null) {
			return List.of(row);
		}
		List<String> values = splitOutsideParentheses(contractors.getValue());
		if (values.size() < 2) {
			return List.of(row);
		}
		List<String> shown = contractors.getDisplayValue() == null ? values : splitOutsideParentheses(contractors.getDisplayValue());
		List<AdvanceSearchResult> split = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			split.add(row.withVariable(CONTRACTOR, values.get(i), shown.size() == values.size() ? shown.get(i) : values.get(i)));
		}
		return split;
	}

	/**
	 * The comma-separated parts of the text, trimmed; a comma within parentheses (between the
	 * delegations of one contractor) does not separate.
	 */
	private static List<String> splitOutsideParentheses(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		int from = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(text.substring(from, i).trim());
				from = i + 1;
			}
		}
		parts.add(text.substring(from).trim());
		return parts;
	}
}
