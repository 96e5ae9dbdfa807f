/*
 * Turns a JSON action node into an ActionDeclaration. It reads the id, the inactive flag, an
 * optional target, the condition and the parameters through the ComponentParser helpers, then
 * assembles them into a single declaration.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.ActionTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionParser extends ComponentParser<ActionDeclaration> {

    private static final Logger log = LoggerFactory.getLogger(ActionParser.class);

    @Override
    public ActionDeclaration deserialize(JsonNode node) {
        String id = asString(node, "id");
        JsonNode targetNode = node.get("target");
        boolean inactive = asBoolean(node, "inactive");
        // A target is built only when the declaration has one; otherwise null is passed so the
        // constructor's form() default is used.
        ActionTarget target = targetNode == null ? null
                : new ActionTarget(asString(targetNode, "id"), readDestinationType(targetNode));
        ActionDeclaration action =
                new ActionDeclaration(id, target, readCondition(node), inactive);
        // Parameters are applied after construction because the constructor takes none; node.get
        // gives null when the key is absent, and readParameters receives that null unchanged.
        action.setParameters(readParameters(node.get("parameters")));
        return action;
    }

    private ActionDestination.Type readDestinationType(JsonNode node) {
        return ActionDestination.Type.forType(asString(node, "type"));
    }
}
