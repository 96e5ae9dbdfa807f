/*
 * Records one audit entry per email send attempt through ManualAuditBuilder with type
 * AUDIT_SEND_EMAIL. Callers set the context fields through the Lombok-generated setters before
 * calling logAudit. The single-address overload wraps the address in an array. getParams then
 * builds the parameter map from the subject, the joined recipient list and each context field that
 * is not blank.
 */
package com.talrarex.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class AuditEmail {

  private String userName;
  private String processId;
  private String processInstanceId;
  private String processInstanceName;
  private String activityId;
  private String activityInstanceId;
  private String scheduledTaskName;

  /**
   * Logs an audit entry for a sent email.
   * @param started - date when email was sent or try to send
   * @param success - true if email was sent, false otherwise
   * @param email - the receiver
   * @param subject - title of sent message
   * @param errorMessage - store error information what happened if email cannot be send
   */
  public void logAudit(Date started, boolean success, String email, String subject, String errorMessage) {
    // A null address becomes a one-element array holding null, which passes the emptiness guard
    // and is logged as the recipient text "null".
    logAudit(started, success, new String[]{email}, subject, errorMessage);
  }

  public void logAudit(Date started, boolean success, String[] email, String subject, String errorMessage) {
    // A null or empty recipient array writes no audit entry at all.
    if (email == null || email.length == 0) {
      return;
    }
    ManualAuditBuilder.getInstance()
        .type(AuditTypes.AUDIT_SEND_EMAIL)
        .started(started)
        .username(userName)
        .success(success)
        .params(ImmutableMap.copyOf(getParams(email, subject, errorMessage)))
        .build()
        .log();
  }

  private ImmutableMap<String, Object> getParams(String[] email, String subject, String errorMessage) {
    // HashMap gives no fixed key order, and the map is copied into an ImmutableMap before it is
    // returned.
    Map<String, String> param = new HashMap<>();
    // A null subject is stored as an empty string, so the "subject" key is always present.
    param.put("subject", StringUtils.defaultString(subject));
    param.put("recipient", getEmailsAsString(email));

    // Blank error messages and blank context fields are left out of the map entirely rather than
    // stored as empty values.
    if (StringUtils.isNotBlank(errorMessage)) {
      param.put("errorMessage", errorMessage);
    }
    if (StringUtils.isNotBlank(processId)) {
      param.put("processId", processId);
    }
    if (StringUtils.isNotBlank(processInstanceId)) {
      param.put("processInstanceId", processInstanceId);
    }
    if (StringUtils.isNotBlank(processInstanceName)) {
      param.put("processInstanceName", processInstanceName);
    }
    if (StringUtils.isNotBlank(activityId)) {
      param.put("activityId", activityId);
    }
    if (StringUtils.isNotBlank(activityInstanceId)) {
      param.put("activityInstanceId", activityInstanceId);
    }
    if (StringUtils.isNotBlank(scheduledTaskName)) {
      param.put("scheduledTaskName", scheduledTaskName);
    }

    return ImmutableMap.copyOf(param);
  }

  private String getEmailsAsString(String[] emails) {
    return removeBracketsFromString(Arrays.toString(emails));
  }

  private String removeBracketsFromString(String emails) {
    // Relies on the bracketed Arrays.toString form. A non-null array always yields at least "[]",
    // which trims to an empty string.
    return emails.substring(1, emails.length()-1);
  }
}
