package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
}
