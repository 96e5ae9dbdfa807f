/*
 * Mutable record of one audit entry, with getters, setters, a builder, an empty constructor and a
 * full constructor generated by Lombok. The full constructor carries @ConstructorProperties naming
 * its parameters in field order, so bean-based tools can bind values to them by name.
 */
package com.valdador.pwfl.audit;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "userId", "ipAddress", "threadId", "auditType", "auditStarted", "auditStopped", "auditDuration", "auditSuccess", "auditParams", "auditCategory"})))
@NoArgsConstructor
public class AuditDtoCore {
    private long id;
    private String userId;
    private String ipAddress;
    private String threadId;
    private String auditType;
    private long auditStarted;
    private long auditStopped;
    private long auditDuration;
    private boolean auditSuccess;
    private String auditParams;
    private String auditCategory;

}
