package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Formularz obslugujacy powiadomienia dla uzytkownikow
 */
public class NotificationForm extends ActionForm {

	/**
	 * id
	 */
	private String id;
	
	/**
	 * nazwa 
	 */
	private String name;	
	
	/**
	 * proc definition id
	 */
	private String procDefId;
	
	/**
	 * temat powiadomienia
	 */
	private String subject;

	/**
	 * sciezka
	 */
	private String path;
	
	/**
	 * warunek
	 */
	private String condition;
	
	/**
	 * zmienna
	 */
	private String variable;
	
	/**
	 * wartosc
	 */
	private String value;
	
	/**
	 * czynnosc
	 */
	private String activity;
	
	/**
	 * typ odbiorcy
	 */
	private String recipientType;
	
	/**
	 * odbiorca 
	 */
	private String recipient;
	
	/**
	 * odbiorca - wykonawca
	 */
	private Boolean recipientPerformer;
	
	/**
	 * nie wysylac w weekendy
	 */
	private Boolean dontSendOnWeekends = true;
	
	/**
	 * nie wysylac w dni wolne
	 */
	private Boolean dontSendOnHolidaysAndDaysOff = true;

	/**
	 * default constructor
	 */
	public NotificationForm(){}

	/**
	 * A null result means no errors to Struts, so every submission is accepted and no field is
	 * checked.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * The two "dont send" flags are set to false here. A browser leaves unchecked checkboxes out
	 * of the request, so only a checked box sets a flag back to true.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
		dontSendOnWeekends = false;
		dontSendOnHolidaysAndDaysOff = false;
    }

	
	/**
	 * @return the id
	 */
	public String getId() {
		
		return id;
		
	}

	
	/**
	 * @return the name
	 */
	public String getName() {
		
		return name;
		
	}

	
	/**
	 * @return the procDefId
	 */
	public String getProcDefId() {

		return procDefId;

	}
	
	/**
	 * @return the subject
	 */
	public String getSubject() {

		return subject;

	}
	
	/**
	 * @return the path
	 */
	public String getPath() {

		return path;

	}
	
	/**
	 * @return the condition
	 */
	public String getCondition() {

		return condition;

	}
	
	/**
	 * @return the variable
	 */
	public String getVariable() {

		return variable;

	}
	
	/**
	 * @return the value
	 */
	public String getValue() {

		return value;

	}
	
	/**
	 * @return the activity
	 */
	public String getActivity() {

		return activity;

	}

	
	/**
	 * @return the recipientType
	 */
	public String getRecipientType() {

		return recipientType;

	}


	
	/**
	 * @return the recipient
	 */
	public String getRecipient() {

		return recipient;

	}
	
	
	
	/**
	 * @return the recipientPerformer
	 */
	public Boolean getRecipientPerformer() {

		// Has no default and returns null until setRecipientPerformer is called.
		return recipientPerformer;

	}

	
	/**
	 * @return the dontSendOnWeekends
	 */
	public Boolean getDontSendOnWeekends() {

		// Starts as true and returns null only after the setter is called with null.
		return dontSendOnWeekends;

	}
	
	/**
	 * @return the dontSendOnHolidaysAndDaysOff
	 */
	public Boolean getDontSendOnHolidaysAndDaysOff() {

		return dontSendOnHolidaysAndDaysOff;

	}
	/**
	 * @param id the id to set
	 */
	public void setId(final String id) {
		this.id = id;
	}

	
	/**
	 * @param name the name to set
	 */
	public void setName(
			final String name) {
		this.name = name;
	}

	
	/**
	 * @param procDefId the procDefId to set
	 */
	public void setProcDefId(
			final String procDefId) {
		this.procDefId = procDefId;
	}
	
	
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(
			final String subject) {
		this.subject = subject;
	}
	
	/**
	 * @param path the path to set
	 */
	public void setPath(
			final String path) {
		this.path = path;
	}
	
	/**
	 * @param condition the condition to set
	 */
	public void setCondition(
			final String condition) {
		this.condition = condition;
	}
	
	/**
	 * @param variable the variable to set
	 */
	public void setVariable(
			final String variable) {
		this.variable = variable;
	}
	
	/**
	 * @param value the value to set
	 */
	public void setValue(
			final String value) {
		this.value = value;
	}
	
	/**
	 * @param activity the activity to set
	 */
	public void setActivity(
			final String activity) {
		this.activity = activity;
	}
	
	/**
	 * @param recipientType the recipientType to set
	 */
	public void setRecipientType(
			final String recipientType) {
		this.recipientType = recipientType;
	}

	/**
	 * @param recipient the recipient to set
	 */
	public void setRecipient(
			final String recipient) {
		this.recipient = recipient;
	}
	
	
	/**
	 * @param recipientPerformer the recipientPerformer to set
	 */
	public void setRecipientPerformer(
			final Boolean recipientPerformer) {
		this.recipientPerformer = recipientPerformer;
	}
	
	/**
	 * @param dontSendOnWeekends the dontSendOnWeekends to set
	 */
	public void setDontSendOnWeekends(
			final Boolean dontSendOnWeekends) {
		// Passing null replaces the true default, and a caller unboxing the getter would then
		// throw NullPointerException.
		this.dontSendOnWeekends = dontSendOnWeekends;
	}
	
	/**
	 * @param dontSendOnHolidaysAndDaysOff the dontSendOnHolidaysAndDaysOff to set
	 */
	public void setDontSendOnHolidaysAndDaysOff(
			final Boolean dontSendOnHolidaysAndDaysOff) {
		this.dontSendOnHolidaysAndDaysOff = dontSendOnHolidaysAndDaysOff;
	}
	
	
	/**
	 * ActionForm is Serializable. Changing this value makes instances serialized earlier, such as
	 * persisted sessions, fail to deserialize.
	 */
	private static final long serialVersionUID = -3594689677266482756L;

}
