/*
 * Immutable input for creating a lite XPDL document: the constructor validates the user ID,
 * process map JSON and process name, then stores them with created and modified times from one
 * clock read. equals, hashCode and toString cover all five fields, timestamps included.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

public final class XpdlDocumentLiteCreateDto {
  private final String userId;
  private final LocalDateTime createdDate;
  private final LocalDateTime modifiedDate;
  private final String processMapJson;
  private final String processName;

  public XpdlDocumentLiteCreateDto(String userId, String processMapJson, String processName) {
    // Validation runs before any field is assigned, so a bad argument throws
    // IllegalArgumentException and no instance exists.
    this.validateFields(userId, processMapJson, processName);
    this.userId = userId;
    // A single now() call feeds both timestamps so they start identical; two separate calls could
    // differ slightly.
    LocalDateTime now = LocalDateTime.now();
    this.createdDate = now;
    this.modifiedDate = now;
    this.processMapJson = processMapJson;
    this.processName = processName;
  }

  /**
   * Checks run user ID, JSON, then name, and the first failure wins: with a blank user ID and a
   * blank name, the message names the user ID. isBlank treats null, empty and whitespace-only as
   * blank.
   */
  private static void validateFields(String userId, String processMapJson, String processName) {
    if (StringUtils.isBlank(userId)) {
      throw new IllegalArgumentException("User ID cannot be blank");
    }
    if (StringUtils.isBlank(processMapJson)) {
      throw new IllegalArgumentException("XPDL content cannot be blank");
    }
    if (StringUtils.isBlank(processName)) {
      throw new IllegalArgumentException("Process name cannot be blank");
    }

    // Reached only with a non-null name; length counts UTF-16 chars, so 255 passes and 256 throws.
    if(processName.length() > 255){
        throw new IllegalArgumentException("Process name cannot be longer than 255 characters");
    }
  }
  
  public String getUserId() {
    return this.userId;
  }

  public LocalDateTime getCreatedDate() {
    return this.createdDate;
  }

  public LocalDateTime getModifiedDate() {
    return this.modifiedDate;
  }

  public String getProcessMapJson() {
    return this.processMapJson;
  }

  public String getProcessName() {
    return this.processName;
  }

  /**
   * Timestamps take part, so two DTOs built from the same arguments are equal only if both read
   * the same clock value.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof XpdlDocumentLiteCreateDto)) return false;
    final XpdlDocumentLiteCreateDto other = (XpdlDocumentLiteCreateDto) o;
    final Object this$userId = this.getUserId();
    final Object other$userId = other.getUserId();
    if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
    final Object this$createdDate = this.getCreatedDate();
    final Object other$createdDate = other.getCreatedDate();
    if (this$createdDate == null ? other$createdDate != null : !this$createdDate.equals(other$createdDate))
      return false;
    final Object this$modifiedDate = this.getModifiedDate();
    final Object other$modifiedDate = other.getModifiedDate();
    if (this$modifiedDate == null ? other$modifiedDate != null : !this$modifiedDate.equals(other$modifiedDate))
      return false;
    final Object this$processMapJson = this.getProcessMapJson();
    final Object other$processMapJson = other.getProcessMapJson();
    if (this$processMapJson == null ? other$processMapJson != null : !this$processMapJson.equals(other$processMapJson))
      return false;
    final Object this$processName = this.getProcessName();
    final Object other$processName = other.getProcessName();
    if (this$processName == null ? other$processName != null : !this$processName.equals(other$processName))
      return false;
    return true;
  }

  /**
   * Folds each field as result * 59 + hash, starting at 1 with 43 for null; a userId hashing to 97
   * gives 1 * 59 + 97 = 156 after step one.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $userId = this.getUserId();
    result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
    final Object $createdDate = this.getCreatedDate();
    result = result * PRIME + ($createdDate == null ? 43 : $createdDate.hashCode());
    final Object $modifiedDate = this.getModifiedDate();
    result = result * PRIME + ($modifiedDate == null ? 43 : $modifiedDate.hashCode());
    final Object $processMapJson = this.getProcessMapJson();
    result = result * PRIME + ($processMapJson == null ? 43 : $processMapJson.hashCode());
    final Object $processName = this.getProcessName();
    result = result * PRIME + ($processName == null ? 43 : $processName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "XpdlDocumentLiteCreateDto(userId=" + this.getUserId() + ", createdDate=" + this.getCreatedDate() + ", modifiedDate=" + this.getModifiedDate() + ", processMapJson=" + this.getProcessMapJson() + ", processName=" + this.getProcessName() + ")";
  }
  
}
