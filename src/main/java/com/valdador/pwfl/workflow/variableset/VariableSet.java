package com.valdador.pwfl.workflow.variableset;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Data;

/**
 * Represents all variables that belongs to some logical group. For example, the process has
 * variables for second user task, third user task and fifth user task. These tasks are assigned
 * to one user. Thanks of it, steps of these tasks should be handled like one step. To do it,
 * all these variables should belongs to one VariableSet.
 */
@Data
public final class VariableSet {

    private final Set<String> variables;

    public void addVariable(String variableId) {
        variables.add(variableId);
    }

    public void addVariables(Set<String> variables) {
        this.variables.addAll(variables);
    }

    public boolean contains(String variableId) {
        return variables.contains(variableId);
    }

    /**
     * Returns true when at least one id is shared. An empty argument always gives false.
     */
    public boolean containsAny(Set<String> variables) {
        return !Sets.intersection(this.variables, variables).isEmpty();
    }
}
