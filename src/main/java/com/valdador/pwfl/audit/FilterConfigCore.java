/*
 * Mutable holder of audit search criteria, generated by Lombok in the same way as the audit
 * record, with from/to bounds on start, stop and duration.
 */
package com.valdador.pwfl.audit;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"userId", "ipAddress", "threadId", "auditTypes", "auditStartedFrom", "auditStartedTo", "auditStoppedFrom", "auditStoppedTo", "auditDurationFrom", "auditDurationTo", "auditSuccess", "auditDetails", "auditTypesBlackList"})))
@NoArgsConstructor
public class FilterConfigCore {
    // These defaults apply only through the no-args constructor; without @Builder.Default, the
    // builder leaves unset strings and the list null.
    private String userId = "";
    private String ipAddress = "";
    private String threadId = "";
    private List<String> auditTypes = new ArrayList<>();
    private long auditStartedFrom;
    private long auditStartedTo;
    private long auditStoppedFrom;
    private long auditStoppedTo;
    private long auditDurationFrom;
    private long auditDurationTo;
    // Boxed so null can stand apart from true and false.
    private Boolean auditSuccess = null;
    private String auditDetails = "";
    private boolean auditTypesBlackList;
}
