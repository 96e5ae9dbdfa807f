/*
 * Carries the settings of a document class form as properties that Struts fills by request
 * parameter name through the setters. Every value is kept as submitted text except maxFileSize,
 * which Struts converts to a Long. validate reports no errors and reset clears nothing, so any
 * checking or parsing of these values happens in the code that reads the form.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddDocClassesForm extends ActionForm {

	private String docclassEncoding;
	/**
	 * docclassExpiretion, docclassExpiretion2 and docclassExpiretion3 are three separate
	 * properties, each filled from its own request parameter of the same name.
	 */
	private String docclassExpiretion;
	private String docclassExpiretion2;
	private String docclassExpiretion3;
	private String directoryName;
	private String docclassId;
	private String docclassName;
	private String docclassDescr;
	/**
	 * The only field that is not a string: Struts converts the submitted text to a Long before
	 * calling the setter.
	 */
	private Long maxFileSize;
	private String docclassComperssing;
	private String expireDocumentType;
	private String cipherAlgorithm;
	/**
	 * Held as text, so any numeric use needs the reader to parse it.
	 */
	private String keyLenght;
	private String docclassIndexing;
	private String docclassPrinting;
	
	private String logicalConnection;
	
	public String getDocclassIndexing() {
		return docclassIndexing;
	}

	public void setDocclassIndexing(String docclassIndexing) {
		this.docclassIndexing = docclassIndexing;
	}

	/**
	 * Null tells Struts the form has no errors.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * Leaves all fields as they were before population.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public String getDocclassEncoding() {
		return docclassEncoding;
	}

	public void setDocclassEncoding(String docclassEncoding) {
		this.docclassEncoding = docclassEncoding;
	}

	public String getDocclassExpiretion() {
		return docclassExpiretion;
	}

	public void setDocclassExpiretion(String docclassExpiretion) {
		this.docclassExpiretion = docclassExpiretion;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getDocclassName() {
		return docclassName;
	}

	public void setDocclassName(String docclassName) {
		this.docclassName = docclassName;
	}

	public String getDocclassDescr() {
		return docclassDescr;
	}

	public void setDocclassDescr(String docclassDescr) {
		this.docclassDescr = docclassDescr;
	}

	public Long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(Long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public String getDocclassComperssing() {
		return docclassComperssing;
	}

	public String getDocclassPrinting() {
		return docclassPrinting;
	}

	/**
	 * The parameter name differs from the field name, so the unqualified assignment writes the
	 * field without needing this.
	 */
	public void setDocclassPrinting(String docclasPrinting) {
		docclassPrinting = docclasPrinting;
	}

	public void setDocclassComperssing(String docclassComperssing) {
		this.docclassComperssing = docclassComperssing;
	}

	public String getDocclassExpiretion2() {
		return docclassExpiretion2;
	}

	public void setDocclassExpiretion2(String docclassExpiretion2) {
		this.docclassExpiretion2 = docclassExpiretion2;
	}

	public String getDocclassExpiretion3() {
		return docclassExpiretion3;
	}

	public void setDocclassExpiretion3(String docclassExpiretion3) {
		this.docclassExpiretion3 = docclassExpiretion3;
	}

	public String getExpireDocumentType() {
		return expireDocumentType;
	}

	public void setExpireDocumentType(String expireDocumentType) {
		this.expireDocumentType = expireDocumentType;
	}

	public String getDocclassId() {
		return docclassId;
	}

	public void setDocclassId(String docclassId) {
		this.docclassId = docclassId;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	/**
	 * Getter and setter names set the request parameter names that Struts binds. Renaming a pair,
	 * including the spelling keyLenght, changes which parameter fills it.
	 */
	public String getKeyLenght() {
		return keyLenght;
	}

	public void setKeyLenght(String keyLenght) {
		this.keyLenght = keyLenght;
	}

    public String getLogicalConnection() {
        return logicalConnection;
    }

    public void setLogicalConnection(String logicalConnection) {
        this.logicalConnection = logicalConnection;
    }
}
