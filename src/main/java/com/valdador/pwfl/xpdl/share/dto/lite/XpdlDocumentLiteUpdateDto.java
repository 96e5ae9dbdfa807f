/*
 * Immutable input for updating a lite XPDL document: the constructor validates the new process map
 * JSON and process name, then stamps one modified time. It carries no user ID or created time, and
 * equals, hashCode and toString cover just the three stored fields.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

public final class XpdlDocumentLiteUpdateDto {
  private final LocalDateTime modifiedDate;
  private final String processMapJson;
  private final String processName;

  public XpdlDocumentLiteUpdateDto(String processMapJson, String processName) {
    this.validateFields(processMapJson, processName);
    // Read once, after validation passes; it records when this DTO was built, not when an update
    // is applied.
    this.modifiedDate = LocalDateTime.now();
    this.processMapJson = processMapJson;
    this.processName = processName;
  }
  
  /**
   * JSON is checked before the name, so when both are blank the message concerns the XPDL content;
   * null counts as blank.
   */
  private static void validateFields(String processMapJson, String processName){
    if(StringUtils.isBlank(processMapJson)){
        throw new IllegalArgumentException("XPDL content cannot be blank");
    }
    if(StringUtils.isBlank(processName)){
        throw new IllegalArgumentException("Process name cannot be blank");
    }
    // Limit is in UTF-16 chars: 255 passes, 256 throws.
    if(processName.length() > 255){
        throw new IllegalArgumentException("Process name cannot be longer than 255 characters");
    }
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
   * Includes modifiedDate, so two updates with the same JSON and name compare unequal unless both
   * read the same clock value.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof XpdlDocumentLiteUpdateDto)) return false;
    final XpdlDocumentLiteUpdateDto other = (XpdlDocumentLiteUpdateDto) o;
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

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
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
    return "XpdlDocumentLiteUpdateDto(modifiedDate=" + this.getModifiedDate() + ", processMapJson=" + this.getProcessMapJson() + ", processName=" + this.getProcessName() + ")";
  }
  
}
