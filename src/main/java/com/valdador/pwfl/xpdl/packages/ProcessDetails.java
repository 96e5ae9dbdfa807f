/*
 * Per-process data holder whose equality and hash depend only on processDefinitionId. The
 * required-args constructor takes just the id, rejects null, and leaves variablesSize at 0.
 */
package com.valdador.pwfl.xpdl.packages;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@RequiredArgsConstructor
@EqualsAndHashCode(of = "processDefinitionId")
public class ProcessDetails {
    @NonNull
    private String processDefinitionId;
    private Set<String> participantIds;
    private Long variablesSize = 0L;
    private List<VariableDefinitionValue> variableDefinitions;
    private Set<String> subflowIds;
}
