/*
 * Builds a function-typed condition from the node's "value" child, but returns null for a node
 * with no fields such as an empty object.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.Types;

public class ConditionParser extends ComponentParser<ConditionDeclaration> {
    @Override
    public ConditionDeclaration deserialize(JsonNode node) {
        if (node.size() == 0) return null;
        return new ConditionDeclaration(Types.FUNCTION,
                buildFunctionDeclaration(node.get("value")));
    }
}
