package com.valdador.pwfl.workflow.variableset;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Handles variables sets. All variables that don't belong to any set is unique
 * for a single process execution. If it belongs to set, it is unique for a set.
 *
 */
@Data
@EqualsAndHashCode(exclude = "variableSetsPerVariable")
public final class VariableSets {

    private final String processDefId;
    private final Set<VariableSet> variableSets;
    /**
     * This map is built from variableSets, so it is left out of equals and hashCode.
     */
    private final Map<String, VariableSet> variableSetsPerVariable;

    public VariableSets(String processDefId, Set<VariableSet> variableSets) {
        this.processDefId = processDefId;
        this.variableSets = variableSets;
        this.variableSetsPerVariable = getVariableSetsPerVariable(variableSets);
    }

    /**
     * A variable found in several sets maps to whichever set comes last. HashSet iteration does
     * not fix that order.
     */
    private Map<String, VariableSet> getVariableSetsPerVariable(Set<VariableSet> variableSets) {
        Map<String, VariableSet> variableSetsPerVariable = new HashMap<>();
        variableSets.forEach(variableSet ->
                variableSet.getVariables().forEach(variable -> variableSetsPerVariable.put(variable, variableSet)));
        return variableSetsPerVariable;
    }

    /**
     * Returns null when the variable belongs to no set.
     */
    public VariableSet getVariableSet(String variableId) {
        return variableSetsPerVariable.get(variableId);
    }

    /**
     * Returns the map's live key view. It covers only variables that are in some set, not every
     * process variable.
     */
    public Set<String> getAllVariables() {
        return variableSetsPerVariable.keySet();
    }
}
