/*
 * Builds one search result row with an activity id, one action, a name column and a contractor
 * column, and splits it with the searcher's static method. It then checks the contractor column of
 * each split row, and the other columns and actions carried over to the second row.
 */
package com.valdador.pwfl.workflow.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.view.action.OpenActivityAction;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The split of an activity's row by its contractors: a contractor's delegations, listed in
 * parentheses with commas, stay with that contractor's row.
 */
class AdvanceProcessSearcherTest {

    @Test
    void aContractorKeepsItsDelegationsAndEachRowKeepsTheOtherColumnsAndActions() {
        AdvanceSearchResult row = new AdvanceSearchResult();
        row.setActivityId("a1");
        row.addAction(new OpenActivityAction("p1", "a1"));
        AdvanceSearchResult.AdvanceVariable name = row.new AdvanceVariable("taskName", "Check");
        AdvanceSearchResult.AdvanceVariable contractors = row.new AdvanceVariable("taskUser", "anna, bob");
        // The value lists two contractors, while the display value adds delegations in
        // parentheses. The commas inside the parentheses must not start a new row, so the split
        // gives two rows, not four.
        contractors.setDisplayValue("anna (Zcarol, Zdave), bob");
        row.getAlVariables().addAll(List.of(name, contractors));

        // The result has one row per contractor, in the order they appear in the display value.
        List<AdvanceSearchResult> split = AdvanceProcessSearcher.splitByContractor(row);

        assertEquals(List.of("anna (Zcarol, Zdave)", "bob"), split.stream().map(result -> result.getAlVariables().get(1).getDisplayValue())
                .collect(Collectors.toList()));
        // Each row's raw value is cut down to its own contractor, alongside its display value.
        assertEquals(List.of("anna", "bob"), split.stream().map(result -> result.getAlVariables().get(1).getValue()).collect(Collectors.toList()));
        assertEquals("Check", split.get(1).getAlVariables().get(0).getValue());
        // The second row also carries the single action of the source row.
        assertEquals(1, split.get(1).getActions().size());
    }
}
