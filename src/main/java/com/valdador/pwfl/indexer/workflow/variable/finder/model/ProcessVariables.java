/*
 * Immutable holder that pairs one map of header variables with a list of variable-set maps, each
 * keyed by string, and @ConstructorProperties lets bean-aware deserializers bind constructor
 * arguments by name.
 */
package com.valdador.pwfl.indexer.workflow.variable.finder.model;

import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"headerVariables", "variableSetVariables"})))
public class ProcessVariables {

    Map<String, ValueModel> headerVariables;
    List<Map<String, ValueModel>> variableSetVariables;

}
