/*
 * Carries the fields of a Struts form that assigns rights to a user or group, as plain properties
 * that Struts fills through the setters. The rights are Boolean wrappers, so each can be null when
 * the request did not set it. getAddDocument folds the two add-document flags into one value. The
 * index, operator, values, type and connection fields hold the parts of a condition as submitted
 * text. validate adds no checks and reset adds no clearing.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProtectionForm extends ActionForm 
{
	private String rightLevel;
	
	private String userName;
	
	/**
	 * Boolean wrappers, not primitives: null means the value was never set, and callers must tell
	 * that apart from false.
	 */
	private Boolean addDocumentInArchive;
	
	private Boolean addDocumentInProcess;
	
	/**
	 * Held as text rather than a boolean, so callers compare the string themselves.
	 */
	private String isGroup;
	
	private String protector;
	
	private Boolean conditionRight;
	
	private Boolean printingRight;
	
	private Boolean showAllDocumentsRight;
	
	
	
	private String indexId;
	private String varOperator;
	private String indexValues;
	private String conditionType;
	private String conditionsLogicalConnection;

	/**
	 * Null means no errors to Struts, so nothing here blocks the action.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * Leaves every field as it is before Struts populates the form.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public String getRightLevel() {
		return rightLevel;
	}

	public void setRightLevel(String rightLevel) {
		this.rightLevel = rightLevel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * True only when both flags are Boolean.TRUE. Boolean.TRUE.equals treats null as false without
	 * throwing. Example: archive TRUE with process null gives false, and TRUE with TRUE gives
	 * true.
	 */
	public Boolean getAddDocument() {
		return Boolean.TRUE.equals(addDocumentInArchive) && Boolean.TRUE.equals(addDocumentInProcess);
	}

	public Boolean getAddDocumentInArchive() {
		return addDocumentInArchive;
	}

	public void setAddDocumentInArchive(Boolean addDocumentInArchive) {
		this.addDocumentInArchive = addDocumentInArchive;
	}

	public Boolean getAddDocumentInProcess() {
		return addDocumentInProcess;
	}

	public void setAddDocumentInProcess(Boolean addDocumentInProcess) {
		this.addDocumentInProcess = addDocumentInProcess;
	}
	
	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public Boolean getConditionRight() {
		return conditionRight;
	}

	public void setConditionRight(Boolean conditionRight) {
		this.conditionRight = conditionRight;
	}
	
	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getVarOperator() {
		return varOperator;
	}

	public String getProtector() {
		return protector;
	}

	public void setProtector(String protector) {
		this.protector = protector;
	}

	public void setVarOperator(String varOperator) {
		this.varOperator = varOperator;
	}

	public String getIndexValues() {
		return indexValues;
	}

	public void setIndexValues(String indexValues) {
		this.indexValues = indexValues;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public Boolean getPrintingRight() {
		return printingRight;
	}

	public void setPrintingRight(Boolean printingRight) {
		this.printingRight = printingRight;
	}

	public Boolean getShowAllDocumentsRight() {
		return showAllDocumentsRight;
	}

	public void setShowAllDocumentsRight(Boolean showAllDocumentsRight) {
		this.showAllDocumentsRight = showAllDocumentsRight;
	}

	public String getConditionsLogicalConnection() {
		return conditionsLogicalConnection;
	}

	public void setConditionsLogicalConnection(String conditionsLogicalConnection) {
		this.conditionsLogicalConnection = conditionsLogicalConnection;
	}
}
