/*
 * Carries one notification definition as plain String properties. Each field has a matching getter
 * and setter that read or write it directly, with no validation, defaults, conversion or
 * cross-field logic, so callers read back exactly what was stored. Only the implicit no-argument
 * constructor exists, so an instance starts with every field null and is filled through the
 * setters in any order.
 */
package com.talrarex.util;

public class NotificationInfo {
	/* Przechowywane wartości */
	private String m_sNotificationDefId;
	private String m_sNotificationDefName;
	private String m_sNotificationDefSubject;
	private String m_sNotificationDefTemplatePath;
	
	/**
	 * The condition is held as three raw values (type, variable name, value), each with a Disp
	 * twin. The pairs are separate fields, so setting a raw value never refreshes its Disp text,
	 * and callers that change one must set the other themselves to keep them in step.
	 */
	private String m_sNotificationDefConditionType;
	private String m_sNotificationDefConditionTypeDisp;
	private String m_sNotificationDefConditionVarName;
	private String m_sNotificationDefConditionVarNameDisp;
	private String m_sNotificationDefConditionVal;
	private String m_sNotificationDefConditionValDisp;
	
	/**
	 * Activity definition ids and recipients each fit in a single String; any separator used to
	 * hold several entries is left to the callers.
	 */
	private String m_sNotificationDefActivityDefIds;
	private String m_sNotificationDefRecipients;
	private String m_sNotificationDefRecipientPerformer;
	/**
	 * Both send-suppression flags are Strings rather than booleans, so how yes and no are written
	 * and parsed is decided outside this class.
	 */
	private String m_sNotificationDefDontSendOnWeekends;
	private String m_sNotificationDefDontSendOnHolidaysAndDaysOff;
	
	/**
	 * Like every getter below, returns null until the matching setter has run, since no field is
	 * initialised.
	 */
	public String getM_sNotificationDefId() {
		return m_sNotificationDefId;
	}
	
	public String getM_sNotificationDefName() {
		return m_sNotificationDefName;
	}
	
	public String getM_sNotificationDefSubject() {
		return m_sNotificationDefSubject;
	}
	
	public String getM_sNotificationDefTemplatePath() {
		return m_sNotificationDefTemplatePath;
	}
	
	public String getM_sNotificationDefConditionType() {
		return m_sNotificationDefConditionType;
	}
	
	public String getM_sNotificationDefConditionTypeDisp() {
		return m_sNotificationDefConditionTypeDisp;
	}
	
	public String getM_sNotificationDefConditionVarName() {
		return m_sNotificationDefConditionVarName;
	}
	
	public String getM_sNotificationDefConditionVarNameDisp() {
		return m_sNotificationDefConditionVarNameDisp;
	}
	
	public String getM_sNotificationDefConditionVal() {
		return m_sNotificationDefConditionVal;
	}
	
	public String getM_sNotificationDefConditionValDisp() {
		return m_sNotificationDefConditionValDisp;
	}
	
	public String getM_sNotificationDefActivityDefIds() {
		return m_sNotificationDefActivityDefIds;
	}
	
	public String getM_sNotificationDefRecipients() {
		return m_sNotificationDefRecipients;
	}
	
	public String getM_sNotificationDefRecipientPerformer() {
		return m_sNotificationDefRecipientPerformer;
	}
	
	public String getM_sNotificationDefDontSendOnWeekends() {
		return m_sNotificationDefDontSendOnWeekends;
	}
	
	public String getM_sNotificationDefDontSendOnHolidaysAndDaysOff() {
		return m_sNotificationDefDontSendOnHolidaysAndDaysOff;
	}
	
	/**
	 * Like every setter below, stores the reference as given, so null or empty text is accepted
	 * and overwrites any earlier value.
	 */
	public void setM_sNotificationDefId(String m_sNotificationDefId) {
		this.m_sNotificationDefId = m_sNotificationDefId;
	}
	
	public void setM_sNotificationDefName(String m_sNotificationDefName) {
		this.m_sNotificationDefName = m_sNotificationDefName;
	}
	
	public void setM_sNotificationDefSubject(String m_sNotificationDefSubject) {
		this.m_sNotificationDefSubject = m_sNotificationDefSubject;
	}
	
	public void setM_sNotificationDefTemplatePath(String m_sNotificationDefTemplatePath) {
		this.m_sNotificationDefTemplatePath = m_sNotificationDefTemplatePath;
	}
	
	public void setM_sNotificationDefConditionType(String m_sNotificationDefConditionType) {
		this.m_sNotificationDefConditionType = m_sNotificationDefConditionType;
	}
	
	public void setM_sNotificationDefConditionTypeDisp(String m_sNotificationDefConditionTypeDisp) {
		this.m_sNotificationDefConditionTypeDisp = m_sNotificationDefConditionTypeDisp;
	}
	
	public void setM_sNotificationDefConditionVarName(String m_sNotificationDefConditionVarName) {
		this.m_sNotificationDefConditionVarName = m_sNotificationDefConditionVarName;
	}
	
	public void setM_sNotificationDefConditionVarNameDisp(String m_sNotificationDefConditionVarNameDisp) {
		this.m_sNotificationDefConditionVarNameDisp = m_sNotificationDefConditionVarNameDisp;
	}
	
	public void setM_sNotificationDefConditionVal(String m_sNotificationDefConditionVal) {
		this.m_sNotificationDefConditionVal = m_sNotificationDefConditionVal;
	}
	
	public void setM_sNotificationDefConditionValDisp(String m_sNotificationDefConditionValDisp) {
		this.m_sNotificationDefConditionValDisp = m_sNotificationDefConditionValDisp;
	}
	
	public void setM_sNotificationDefActivityDefIds(String m_sNotificationDefActivityDefIds) {
		this.m_sNotificationDefActivityDefIds = m_sNotificationDefActivityDefIds;
	}
	
	public void setM_sNotificationDefRecipients(String m_sNotificationDefRecipients) {
		this.m_sNotificationDefRecipients = m_sNotificationDefRecipients;
	}
	
	public void setM_sNotificationDefRecipientPerformer(String m_sNotificationDefRecipientPerformer) {
		this.m_sNotificationDefRecipientPerformer = m_sNotificationDefRecipientPerformer;
	}
	
	/**
	 * Stored without checking it against any expected flag value; a later read returns the same
	 * text unchanged.
	 */
	public void setM_sNotificationDefDontSendOnWeekends(String m_sNotificationDefDontSendOnWeekends) {
		this.m_sNotificationDefDontSendOnWeekends = m_sNotificationDefDontSendOnWeekends;
	}
	
	/**
	 * Changes only this one field; neither the other flag nor any Disp or condition field is
	 * touched.
	 */
	public void setM_sNotificationDefDontSendOnHolidaysAndDaysOff(String m_sNotificationDefDontSendOnHolidaysAndDaysOff) {
		this.m_sNotificationDefDontSendOnHolidaysAndDaysOff = m_sNotificationDefDontSendOnHolidaysAndDaysOff;
	}
}
