package com.talrarex.struts.form;

import com.talrarex.i18n.I18N;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.springframework.context.i18n.LocaleContextHolder;

// This is the Struts ActionForm. Struts will map the incoming
// form field values onto these attributes and getters/setters
// return the associated values.

public class StrutsUploadForm extends ActionForm {

	/**
	 * validateForm requires this to be set, because it is dereferenced first.
	 */
	private FormFile theFile;
	private String description;
	private String docclassId;
	private String values;

	/**
	 * Shows only the class id, activity id and values. The file, description and remaining fields
	 * are left out, and unset ones print as "null".
	 */
	@Override
	public String toString() {
		return "docClassId: "+docclassId+" activityId: "+activityId+" values: "+values;
	}

	private String activityId;
	private String processKey;

	private String asNewVersion;
	private String toClosedActivities;

	public String getAsNewVersion() {
		return asNewVersion;
	}

	public void setAsNewVersion(String asNewVersion) {
		this.asNewVersion = asNewVersion;
	}

	public String getToClosedActivities() {
		return toClosedActivities;
	}

	public void setToClosedActivities(String toClosedActivities) {
		this.toClosedActivities = toClosedActivities;
	}

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		
	}

	public FormFile getTheFile() {
		return theFile;
	}

	public void setTheFile(FormFile theFile) {
		this.theFile = theFile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDocclassId() {
		return docclassId;
	}

	public void setDocclassId(String docclassId) {
		this.docclassId = docclassId;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	/**
	 * Funkcja waliduje wybrane przez u¿ytkownika wartoœci formularza
	 * 
	 * @return Blad
	 */
	public String validateForm() {
		// Messages use the locale that Spring binds to the current thread, not one read from a
		// request argument.
		I18N i18n = new I18N(LocaleContextHolder.getLocale());

		// Checks run in this order and the first failure wins, so a zero-byte file is reported
		// even when no class is chosen.
		if (theFile.getFileSize() == 0) {
			return i18n.getString("Blad_\u2013_wybrano_pusty_lub_nieistniejacy_dokument");
		}
		// Only null or "" count as missing; a value made only of spaces passes.
		if (this.docclassId == null || this.docclassId.equals("")) {
			return i18n.getString("Blad_przesylania_dokumentu") + ". " +
					i18n.getString("Prosze_wybrac_klase_dokumentow")
					+ ".";
		}
		if (theFile.getFileName().equals("")) {
			return i18n.getString("Prosze_wskazac_plik_na_dysku_przeznaczony_do_archiwizacji");
		}

		// An empty string signals that all checks passed.
		return "";

	}
}
