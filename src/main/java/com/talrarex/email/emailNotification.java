package com.talrarex.email;

/**
 * The common base of the engine's event-audit records ({@link DODSStateEventAudit},
 * {@link DODSDataEventAudit}); the records use none of its members.
 */
public class emailNotification {
}
