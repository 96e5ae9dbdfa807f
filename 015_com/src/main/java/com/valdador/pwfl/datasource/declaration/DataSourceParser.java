/*
 * Turns a JSON node describing a data source into a DataSourceDeclaration by reading the type, id,
 * name and description text fields and handing the parameters subnode to the inherited parameter
 * reader.
 */
package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

public class DataSourceParser extends ComponentParser<DataSourceDeclaration> {

    @Override
    public DataSourceDeclaration deserialize(JsonNode node) {
        String type = asString(node, "type");
        String id = asString(node, "id");
        String name = asString(node, "name");
        String description = asString(node, "description");

        return DataSourceDeclaration.builder()
                .id(id)
                .type(type)
                .name(name)
                .description(description)
                .parameters(readParameters(node.get("parameters")))
                .build();
    }

}
