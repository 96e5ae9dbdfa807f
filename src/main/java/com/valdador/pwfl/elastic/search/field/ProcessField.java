/*
 * Lists the process attributes a search can target, each pairing a dotted path under
 * processDetails with a second id string. Lombok builds the two-argument constructor in field
 * order and generates the getters.
 */
package com.valdador.pwfl.elastic.search.field;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ProcessField implements SearchField {
    ID("processDetails.processId", "procid"),
    PROCESS_DEF_ID("processDetails.processDefId", "procDefId"),
    PACKAGE_ID("processDetails.packageId", ""),
    PACKAGE_VERSION("processDetails.packageVersion", ""),
    NAME("processDetails.name", "procName"),
    DESCRIPTION("processDetails.description", "procDescr"),
    /**
     * INITIATOR and INITIATOR_NAME share the id procInitiator, while PACKAGE_ID, PACKAGE_VERSION
     * and STARTED_DATE carry an empty id.
     */
    INITIATOR("processDetails.initiator", "procInitiator"),
    INITIATOR_NAME("processDetails.initiator.userName", "procInitiator"),
    STATE("processDetails.state", "procStateSelect"),
    CREATED_DATE("processDetails.createdDate", "procStart"),
    STARTED_DATE("processDetails.startedDate", ""),
    END_DATE("processDetails.endDate", "procFinish"),
    DEADLINE_DATE("processDetails.deadlineDate", "processDeadline");

    @Getter
    private final String fieldName;

    @Getter
    private final String id;
}
