/*
 * Builds a ButtonComponentDeclaration from a JSON button node. It reads the id, action, inactive
 * flag, optional confirmation and error sections, template id and custom description, then sets
 * the parameters and description after construction. Confirmation and error are never null in the
 * result, because they fall back to their empty() declarations when the node lacks them. Any
 * missing title or message inside these sections becomes an empty string parameter.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

public class ButtonComponentParser extends ComponentParser<ButtonComponentDeclaration> {

    @Override
    public ButtonComponentDeclaration deserialize(JsonNode node) {
        String id = asString(node, "id");
        String action = asString(node, "action");
        boolean inactive = asBoolean(node, "inactive");
        DefinedConfirmationDeclaration confirmation = DefinedConfirmationDeclaration.empty();
        JsonNode confirmationNode = node.get("confirmation");
        // node.get gives null only for a missing key. An explicit JSON null is a NullNode and is
        // passed on to getConfirmation, where has() is false, so both texts fall back to empty
        // strings.
        if (confirmationNode != null) {
            confirmation = getConfirmation(confirmationNode);
        }
        DefinedErrorDeclaration error = DefinedErrorDeclaration.empty();
        JsonNode errorNode = node.get("error");
        if (errorNode != null) {
            error = getError(errorNode);
        }
        String templateComponentId = asString(node, "templateComponentId");
        String customDescription = asString(node, "customDescription");
        ButtonComponentDeclaration component = new ButtonComponentDeclaration(id, readCondition(node), action, confirmation, error, templateComponentId, inactive);
        component.setParameters(readParameters(node.get("parameters")));
        component.setCustomDescription(customDescription);
        return component;
    }

    private DefinedConfirmationDeclaration getConfirmation(JsonNode node) {
        ParameterDeclaration titleDeclaration = buildNullableParameter(node, "title");
        ParameterDeclaration messageDeclaration = buildNullableParameter(node, "message");
        return new DefinedConfirmationDeclaration(titleDeclaration, messageDeclaration);
    }

    private DefinedErrorDeclaration getError(JsonNode node) {
        ParameterDeclaration errorDeclaration = buildNullableParameter(node, "message");
        return new DefinedErrorDeclaration(errorDeclaration);
    }

    /**
     * Returns the parsed parameter when the key exists, and otherwise a STRING parameter holding
     * an empty string. For example, a confirmation with only a title gets an empty message.
     */
    private ParameterDeclaration buildNullableParameter(JsonNode node, String name) {
        if (node.has(name)) {
            return buildParameter(node.get(name));
        }
        ParameterValue value = new ParameterValue(Types.STRING, "");
        return new SingleParameterDeclaration(value);
    }
}
