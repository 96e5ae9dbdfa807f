/*
 * Jackson deserializer that reads the current JSON value fully as a tree and returns what a newly
 * created ParameterParser makes of it.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ParameterDeserializer extends JsonDeserializer<ParameterDeclaration> {

    @Override
    public ParameterDeclaration deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {

        // A new parser is created per call, so no parser state is kept between deserializations
        // here.
        ComponentParser<ParameterDeclaration> parser = new ParameterParser();
        JsonNode node = jp.getCodec().readTree(jp);
        return parser.deserialize(node);
    }

}
