/*
 * Carries one row of an advanced search form between Struts and the search tables. A row can be
 * built from a stored search-variable row, from a report variable form, or through the builder. It
 * exposes the search mode to pages as text.
 */
package com.talrarex.struts.form;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
public class AdvanceVariableForm extends ActionForm {

	/** The slots of a search form: the 18 built-in fields and the variables of a process definition. */
	public static final int CONST_INT_ADVANCE_FORM_SIZE = 500;

	private String name;
	private String viewname;
	private String value;
	private String value2;
	private String sortType;
	private String position;
	private String active;
	private String upperCase;
	private SearchMode searchMode;
	private String type;
	private String showFilter;
	private String disableFilter;
	
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	public AdvanceVariableForm()
	{}
	
	/**
	 * Copies a stored row; viewname starts as the name, and a null name becomes the text "null".
	 * Type and both filter flags are left null.
	 */
	public AdvanceVariableForm(AdvanceSearchVariableTable asvt)
	{
		this.name = asvt.getName();
		this.viewname = "" + this.name;
		this.value = asvt.getValue();
		this.value2 = asvt.getValue2();
		this.sortType = asvt.getSortType();
		this.position = asvt.getPosition();
		this.active = asvt.getActive();
		this.upperCase = asvt.getUppercase();
		this.searchMode = asvt.getSearchMode();
		
		
	}
	/**
	 * Copies only the fields shared with report forms, so upperCase and searchMode stay null.
	 */
	public AdvanceVariableForm(ReportVariableForm r)
	{
		this.name = r.getName();
		this.viewname = r.getViewname();
		this.value = r.getValue();
		this.value2 = r.getValue2();
		this.sortType = r.getSortType();
		this.position = r.getPosition();
		this.active = r.getActive();
	}
	
	public void reset(ActionMapping mapping, HttpServletRequest request) {};
	
	/**
	 * Written by hand, so Lombok generates neither accessor for searchMode. The getter gives the
	 * constant's name, or an empty string when unset, and the setter parses text back through
	 * SearchMode.getEnum.
	 */
	public String getSearchMode() {
		return this.searchMode==null ? "" : this.searchMode.name();
	}
	public void setSearchMode(String s) {
		this.searchMode = SearchMode.getEnum(s);
	}
	
	public String toString()
	{
		return "[name=" + this.name + ", value=" + this.value + ", value2=" + this.value2 + "]";
	}
	
	
	public static AdvanceVariableFormBuilder builder(){
		return new AdvanceVariableFormBuilder();
	}
}
