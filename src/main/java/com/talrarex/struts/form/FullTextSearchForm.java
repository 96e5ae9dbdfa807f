/*
 * Holds the input of a full-text search form: a phrase, two text flags and a set of selected
 * values, all filled by Struts. reset clears only dokladnie before each population.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class FullTextSearchForm extends ActionForm {
	
	private String dokladnie;
	
	private String fraza;
	
	/**
	 * An array, so Struts fills it with every value sent under this parameter name.
	 */
	private String[] wybrane_klasy;
	
	private String showContent;

	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * Struts calls reset before filling the form, so dokladnie ends up null whenever the request
	 * carries no such parameter, even on a reused form instance. The other fields are left as they
	 * are.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		dokladnie = null;
	}

	public String getDokladnie() {
		return dokladnie;
	}

	public void setDokladnie(String dokladnie) {
		this.dokladnie = dokladnie;
	}

	public String getFraza() {
		return fraza;
	}

	public void setFraza(String fraza) {
		this.fraza = fraza;
	}

	public String[] getWybrane_klasy() {
		return wybrane_klasy;
	}

	public void setWybrane_klasy(String[] wybrane_klasy) {
		this.wybrane_klasy = wybrane_klasy;
	}
	
	public String getShowContent() {
		return showContent;
	}

	public void setShowContent(String showContent) {
		this.showContent = showContent;
	}
}
