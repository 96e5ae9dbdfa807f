/*
 * Struts form bean for one variable entry in a list: name, type, subtype, operator, show flag, id,
 * two values and a search mode, plus a local flag. Most fields are public as well as exposed
 * through accessors. reset is empty, so Struts leaves their values in place before populating the
 * form.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class VariableListForm extends ActionForm {
	/**
	 * Bean introspection turns getVarValue into the property varValue and getVarID into varID, so
	 * request parameters must use those names with a lower-case first letter.
	 */
	public String VarValue;
    public String VarName;
    public String VarType;
    public String VarSubType;
    public String VarOperator;
    public String VarShow;
    public String VarID;
    public String VarValue2;
    
    /**
     * A plain string here, not parsed into SearchMode.
     */
    public String searchMode;
    /**
     * Private, unlike the other fields; isLocal exposes it as the boolean property local.
     */
    private boolean local;

	public void reset(ActionMapping mapping, HttpServletRequest request) {}
	
	public String getVarValue() {
		return VarValue;
	}
	public String getVarName() {
		return VarName;
	}
	public String getVarType() {
		return VarType;
	}
	public String getVarSubType() {
		return VarSubType;
	}
	public String getVarOperator() {
		return VarOperator;
	}
	public String getVarShow() {
		return VarShow;
	}
	public String getVarID() {
		return VarID;
	}
	public String getVarValue2() {
		return VarValue2;
	}
	public String getSearchMode() {
		return searchMode;
	}
	public boolean isLocal() {
		return local;
	}
	public void setVarValue(final String VarValue) {
		this.VarValue = VarValue;
	}
	public void setVarName(final String VarName) {
		this.VarName = VarName;
	}
	public void setVarType(final String VarType) {
		this.VarType = VarType;
	}
	public void setVarSubType(final String VarSubType) {
		this.VarSubType = VarSubType;
	}
	public void setVarOperator(final String VarOperator) {
		this.VarOperator = VarOperator;
	}
	public void setVarShow(final String VarShow) {
		this.VarShow = VarShow;
	}
	public void setVarID(final String VarID) {
		this.VarID = VarID;
	}
	public void setVarValue2(final String VarValue2) {
		this.VarValue2 = VarValue2;
	}
	public void setSearchMode(final String searchMode) {
		this.searchMode = searchMode;
	}
	public void setLocal(final boolean local) {
		this.local = local;
	}

}
