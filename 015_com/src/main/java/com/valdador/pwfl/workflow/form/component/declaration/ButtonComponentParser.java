/*
 * Builds a ButtonComponentDeclaration from a Jackson JSON node, reading id, action, condition,
 * parameters and templateComponentId. It also fills in optional confirmation and error blocks.
 * When a block is missing, the empty() form is used, and a missing title or message inside a block
 * becomes a string parameter with an empty value.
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
        DefinedConfirmationDeclaration confirmation = DefinedConfirmationDeclaration.empty();
        // get returns null only when the key is absent; an explicit JSON null yields a null node,
        // which is passed on to getConfirmation.
        JsonNode confirmationNode = node.get("confirmation");
        // For a JSON null node, has() finds no fields in getConfirmation, so both title and
        // message fall back to the empty default.
        if (confirmationNode != null) {
            confirmation = getConfirmation(confirmationNode);
        }
        DefinedErrorDeclaration error = DefinedErrorDeclaration.empty();
        JsonNode errorNode = node.get("error");
        if(errorNode != null) {
            error = getError(errorNode);
        }
        String templateComponentId = asString(node, "templateComponentId");
        ButtonComponentDeclaration component = new ButtonComponentDeclaration(id, readCondition(node), action, confirmation, error, templateComponentId);
        // A missing "parameters" key passes null to readParameters.
        component.setParameters(readParameters(node.get("parameters")));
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
     * Gives the confirmation or error a parameter for every expected name, so a missing key
     * becomes a literal empty string of type STRING rather than null.
     */
    private ParameterDeclaration buildNullableParameter(JsonNode node, String name) {
        if (node.has(name)) {
            return buildParameter(node.get(name));
        }
        ParameterValue value = new ParameterValue(Types.STRING, "");
        return new SingleParameterDeclaration(value);
    }
}
