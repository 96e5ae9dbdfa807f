/*
 * Builds an AND group holding a simple filter, a nested OR group and an empty IN filter, then
 * compares the rendered SQL text and the collected parameters.
 */
package com.valdador.pwfl.workflow.process.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Index filters render as SQL conditions with named parameters; groups join their filters with
 * their operator, nested groups in brackets.
 */
class IndexFilterTest {

    @Test
    void groupsJoinTheirFiltersAndTakeTheirValuesAsParameters() {
        GroupIndexFilter status = new GroupIndexFilter(LogicOperator.OR);
        status.addFilter(new SimpleIndexFilter("status", "confirmed"));
        status.addFilter(new SimpleIndexFilter("status", "open"));
        GroupIndexFilter all = new GroupIndexFilter(LogicOperator.AND);
        all.addFilter(new SimpleIndexFilter("login", "jan"));
        all.addFilter(status);
        // An IN filter with an empty list renders as the always-false 1=0 and adds no parameter,
        // so the map ends with three entries.
        all.addFilter(new SimpleIndexFilter("processid", List.of(), FilterOperator.IN));
        // The names f0, f1 and f2 follow the order in which filters render, counting on through
        // the nested group, so one map serves the whole tree.
        Map<String, Object> params = new LinkedHashMap<>();

        assertEquals("(login = :f0 AND (status = :f1 OR status = :f2) AND 1=0)", all.toSql(params));
        assertEquals(Map.of("f0", "jan", "f1", "confirmed", "f2", "open"), params);
        // A group with no filters also renders as 1=0, even with OR as its operator.
        assertEquals("1=0", new GroupIndexFilter(LogicOperator.OR).toSql(params));
    }
}
