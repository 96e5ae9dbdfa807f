/*
 * Describes one protection right being granted: who receives it (a user name, with a flag saying
 * whether it is a group), a right level, separate Boolean rights for adding documents, conditions,
 * printing and seeing all documents, and an index-based condition. getAddDocument is the only
 * derived value, and every other getter returns its stored field. validate accepts everything and
 * reset clears nothing.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProtectionForm extends ActionForm {

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * No field is reset, so the Boolean rights keep their prior values whenever the request leaves
	 * them out, and those values are null on a fresh instance; getAddDocument then reads such a
	 * null as false.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	
    }
	
	//############ get ##############//
	public String getRightLevel() {
		
		return rightLevel;
		
	}
	
	public String getUserName() {
		
		return userName;
		
	}

	/**
	 * True only when both add-document rights are true; archive true with process false gives
	 * false, and so does a right that was never submitted (null).
	 */
	public Boolean getAddDocument() {
		// Boolean.TRUE.equals avoids unboxing, so a null right cannot throw NullPointerException
		// here.
		return Boolean.TRUE.equals(addDocumentInArchive) && Boolean.TRUE.equals(addDocumentInProcess);
	}

	public Boolean getAddDocumentInArchive() {
		
		return addDocumentInArchive;
		
	}
	
	public Boolean getAddDocumentInProcess() {
		
		return addDocumentInProcess;
		
	}

	
	/**
	 * The group flag is a String, not a Boolean, so its meaning depends on the text the caller
	 * compares it with.
	 */
	public String getIsGroup() {
		
		return isGroup;
		
	}
	
	public Boolean getConditionRight()
	{
		return conditionRight;
	}
	
	public Boolean getPrintingRight()
	{
		return printingRight;
	}
	
	public Boolean getShowAllDocumentsRight()
	{
		return showAllDocumentsRight;
	}
	
	public String getIndexId()
	{
		return indexId;
	}
	
	/**
	 * The operator, the index values, the condition type and the logical connection between
	 * conditions are passed through as text; this form does no parsing or list splitting of
	 * indexValues.
	 */
	public String getVarOperator()
	{
		return varOperator;
	}
	
	public String getIndexValues()
	{
		return indexValues;
	}
	
	public String getConditionType()
	{
		return conditionType;
	}
	
	public String getConditionsLogicalConnection()
	{
		return conditionsLogicalConnection;
	}
	
	public String getProtector()
	{
		return protector;
	}
	
	public String getDocumentDetach() {
		return documentDetach;
	}
	
	//############ set ###############//
	public void setRightLevel(
			final String rightLevel) {
		this.rightLevel = rightLevel;
	}
	
	public void setUserName(
			final String userName) {
		this.userName = userName;
	}

	/**
	 * @param addDocumentInArchive the addDocumentInArchive to set
	 */
	public void setAddDocumentInArchive(
			final Boolean addDocumentInArchive) {
		this.addDocumentInArchive = addDocumentInArchive;
	}

	/**
	 * @param addDocumentInProcess the addDocumentInProcess to set
	 */
	public void setAddDocumentInProcess(
			final Boolean addDocumentInProcess) {
		this.addDocumentInProcess = addDocumentInProcess;
	}
	
	/**
	 * @param isGroup the isGroup to set
	 */
	public void setIsGroup(
			final String isGroup) {
		this.isGroup = isGroup;
	}
	
	public void setConditionRight(
			final Boolean conditionRight)
	{
		this.conditionRight = conditionRight;
	}
	
	public void setPrintingRight(
			final Boolean printingRight)
	{
		this.printingRight = printingRight;
	}
	public void setShowAllDocumentsRight(
			final Boolean showAllDocumentsRight)
	{
		this.showAllDocumentsRight = showAllDocumentsRight;
	}
	
	public void setIndexId(
			final String indexId)
	{
		this.indexId = indexId;
	}
	
	public void setVarOperator(
			final String varOperator)
	{
		this.varOperator = varOperator;
	}
	
	public void setIndexValues(
			final String indexValues)
	{
		this.indexValues = indexValues;
	}
	

	public void setConditionType(
			final String conditionType)
	{
		this.conditionType = conditionType;
	}
	
	public void setConditionsLogicalConnection(
			final String conditionsLogicalConnection)
	{
		this.conditionsLogicalConnection = conditionsLogicalConnection;
	}
	
	public void setProtector(
			final String protector)
	{
		this.protector = protector;
	}
	
	public void setDocumentDetach(final String documentDetach) {
		this.documentDetach = documentDetach;
	}
	
	//########### properites ###############//
	private String rightLevel;
	private String userName;
	/**
	 * The archive and process add rights are stored separately and combined only when
	 * getAddDocument is called, which has no field or setter of its own.
	 */
	private Boolean addDocumentInArchive;
	private Boolean addDocumentInProcess;
	private String isGroup;
	private Boolean conditionRight;
	private Boolean printingRight;
	private Boolean showAllDocumentsRight;
	private String indexId;
	private String varOperator;
	private String indexValues;
	private String conditionType;
	private String conditionsLogicalConnection;
	private String protector;
	private String documentDetach;
}
