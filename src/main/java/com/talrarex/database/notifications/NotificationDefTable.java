package com.talrarex.database.notifications;

import org.apache.commons.lang3.StringUtils;

/**
 * Notification definition with a condition (type, variable name, threshold value), a recipient
 * choice and sending restrictions. Id stays null until setId is called.
 */
public class NotificationDefTable {
  /**
   * Allowed values for the condition fields, held as plain lower-case strings; nothing in this
   * class checks that a field holds one of them.
   */
  public static final String conditionCreate = "create";
  public static final String conditionStart = "start";
  public static final String conditionEnd = "end";
  public static final String conditionDeadLine = "deadline";
  public static final String conditionEqual = "equal";
  public static final String conditionNotEqual = "notequal";
  public static final String conditionLess = "less";
  public static final String conditionGreater = "greater";
  public static final String conditionGreaterOrEqual = "greaterorequal";
  public static final String conditionLessOrEqual = "lessorequal";
  public static final String conditionLike = "like";
  
  private Long id;
  private String name;
  private String subject;
  private String templatePath;
  /**
   * Rodzaj: czy to data bieżąca czy zmienna
   */
  private String conditionType;
  /**
   * Nazwa zmiennej do porównania
   */
  private String conditionVarName;
  /**
   * Wartość graniczna
   */
  private String conditionVal;
  
  /**
   * If true recipient is selected task performer
   */
  private Boolean recipientPerformer;
  
  /**
   * Boolean wrapper, so null (never set) is distinct from false; unboxing a null value throws
   * NullPointerException.
   */
  private Boolean dontSendOnWeekends;
  
  private Boolean dontSendOnHolidaysAndDaysOff;
  
  /**
   * @param conditionVal the conditionVal to set
   */
  public void setConditionVal(String conditionVal) {
    // A blank or null threshold is stored as "0", so after this setter the value is never empty;
    // for example "  " becomes "0".
    this.conditionVal = StringUtils.isNotBlank(conditionVal) ? conditionVal : "0";
  }

  public NotificationDefTable(String name, String subject, String templatePath, String conditionType, String conditionVarName, String conditionVal)
  {
    this.name = name;    
    this.subject = subject;
    this.templatePath = templatePath;
    this.conditionType = conditionType;
    this.conditionVarName = conditionVarName;
    // Unlike setConditionVal, the constructor stores the value unchanged, so a null or blank
    // threshold passed here stays as given.
    this.conditionVal = conditionVal;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return id;
  }



  /**
   * @return the name
   */
  public String getName() {
    return name;
  }



  /**
   * @return the subject
   */
  public String getSubject() {
    return subject;
  }



  /**
   * @return the templatePath
   */
  public String getTemplatePath() {
    return templatePath;
  }



  /**
   * @return the conditionType
   */
  public String getConditionType() {
    return conditionType;
  }



  /**
   * @return the conditionVarName
   */
  public String getConditionVarName() {
    return conditionVarName;
  }



  /**
   * @return the conditionVal
   */
  public String getConditionVal() {
    return conditionVal;
  }



  /**
   * @param id the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }



  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }



  /**
   * @param subject the subject to set
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }



  /**
   * @param templatePath the templatePath to set
   */
  public void setTemplatePath(String templatePath) {
    this.templatePath = templatePath;
  }



  /**
   * @param conditionType the conditionType to set
   */
  public void setConditionType(String conditionType) {
    this.conditionType = conditionType;
  }



  /**
   * @param conditionVarName the conditionVarName to set
   */
  public void setConditionVarName(String conditionVarName) {
    this.conditionVarName = conditionVarName;
  }



  /**
   * Leaves every field null, including conditionVal, which gets the "0" default only through
   * setConditionVal.
   */
  public NotificationDefTable() {}

  /**
   * @return the recipientPerformer
   */
  public Boolean getRecipientPerformer() {
    return recipientPerformer;
  }

  /**
   * @return the dontSendOnWeekends
   */
  public Boolean getDontSendOnWeekends() {
    return dontSendOnWeekends;
  }

  /**
   * @return the dontSendOnHolidaysAndDaysOff
   */
  public Boolean getDontSendOnHolidaysAndDaysOff() {
    return dontSendOnHolidaysAndDaysOff;
  }

  /**
   * @param recipientPerformer the recipientPerformer to set
   */
  public void setRecipientPerformer(Boolean recipientPerformer) {
    this.recipientPerformer = recipientPerformer;
  }

  /**
   * @param dontSendOnWeekends the dontSendOnWeekends to set
   */
  public void setDontSendOnWeekends(Boolean dontSendOnWeekends) {
    this.dontSendOnWeekends = dontSendOnWeekends;
  }

  /**
   * @param dontSendOnHolidaysAndDaysOff the dontSendOnHolidaysAndDaysOff to set
   */
  public void setDontSendOnHolidaysAndDaysOff(Boolean dontSendOnHolidaysAndDaysOff) {
    this.dontSendOnHolidaysAndDaysOff = dontSendOnHolidaysAndDaysOff;
  }
    
  
  
}
