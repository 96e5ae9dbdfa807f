package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

/**
 * Builds a DataSourceDeclaration from its JSON form.
 */
public class DataSourceParser extends ComponentParser<DataSourceDeclaration> {

    @Override
    public DataSourceDeclaration deserialize(JsonNode node) {
        String type = asString(node, "type");
        String id = asString(node, "id");
        String name = asString(node, "name");
        String description = asString(node, "description");
        String operation = asString(node, "operation");
        String replaceSemicolonsChar = asString(node, "replaceSemicolonsChar");

        // The operation must be the exact name of a DataSourceOperation constant, or valueOf
        // throws. A missing or empty replaceSemicolonsChar turns off semicolon replacement when
        // the data source is read.
        return DataSourceDeclaration.builder()
                                    .id(id)
                                    .type(type)
                                    .name(name)
                                    .description(description)
                                    .operation(DataSourceOperation.valueOf(operation))
                                    .replaceSemicolonsChar(replaceSemicolonsChar)
                                    .parameters(readParameters(node.get("parameters")))
                                    .build();
    }
}
