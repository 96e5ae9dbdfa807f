/*
 * Holds a process's package, identifiers and state, with Lombok generating accessors, equals,
 * hashCode and toString.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.process.ProcessState;

import lombok.Data;

@Data
public class ProcessDataUpdateMeta {

    private String packageId;
    private String packageVersion;
    private String processId;
    private Long processObjectId;
    private String processDefId;
    private ProcessState processState;

    /**
     * This replaces Lombok's setter, so within this class the state is only set by parsing a raw
     * string with ProcessState.getState.
     */
    public void setProcessState(String rawState) {
        this.processState = ProcessState.getState(rawState);
    }
}
