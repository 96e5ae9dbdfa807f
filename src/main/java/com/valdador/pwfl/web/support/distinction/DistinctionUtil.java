package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.AdvanceSearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variable distinctions of a view as they are shown.
 */
public class DistinctionUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DistinctionUtil() {
    }

    /**
     * A value stored as a JSON list of conditions becomes one line a condition (its values in
     * order, separated by spaces), the lines joined by the [/br] marker; any other value stays.
     */
    public static void formatConditionsToDisplay(List<VariableDistinguishTable> distinctions) throws IOException {
        for (VariableDistinguishTable distinction : distinctions) {
            String value = distinction.getVariableValue();
            if (value == null || !value.trim().startsWith("[")) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            for (JsonNode condition : MAPPER.readTree(value)) {
                List<String> parts = new ArrayList<>();
                condition.elements().forEachRemaining(part -> parts.add(part.asText()));
                lines.add(condition.isValueNode() ? condition.asText() : String.join(" ", parts));
            }
            distinction.setVariableValue(String.join("[/br]", lines));
        }
    }

    /**
     * Marks the values of the search's rows that a distinction of the view picks out: the
     * variable that the distinction names takes it as its parameter, for the column's renderer. A
     * distinction picks out a value equal to its own, or, where it holds a JSON list of
     * conditions, equal to a condition's value; the view's first such distinction wins.
     */
    public static void distinguishValues(List<AdvanceSearchResult> results, String viewId) throws IOException {
        List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
        // each distinction's values, read when a row first reaches it
        Map<VariableDistinguishTable, List<String>> parsed = new IdentityHashMap<>();
        for (AdvanceSearchResult row : results) {
            for (AdvanceSearchResult.AdvanceVariable variable : row.getAlVariables()) {
                for (VariableDistinguishTable distinction : distinctions) {
                    if (!variable.getName().equals(distinction.getVariableId())) {
                        continue;
                    }
                    List<String> values = parsed.get(distinction);
                    if (values == null) {
                        values = valuesOf(distinction.getVariableValue());
                        parsed.put(distinction, values);
                    }
                    if (values.contains(variable.getValue())) {
                        variable.setParameter(distinction);
                        break;
                    }
                }
            }
        }
    }

    private static List<String> valuesOf(String value) throws IOException {
        List<String> values = new ArrayList<>();
        if (value == null || !value.trim().startsWith("[")) {
            values.add(value);
            return values;
        }
        for (JsonNode condition : MAPPER.readTree(value)) {
            values.add(condition.isValueNode() ? condition.asText() : condition.path("value").asText());
        }
        return values;
    }
}
