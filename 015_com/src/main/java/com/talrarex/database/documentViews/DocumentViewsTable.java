/*
 * JPA entity for one document view: the process, task and user it applies to, the document class
 * and name regex that select documents, and the order, maximum count and display location for the
 * selected documents. getDocumentViewForCurrentTask treats a null or empty process, task or user
 * as "applies to any".
 */
package com.talrarex.database.documentViews;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class DocumentViewsTable {
	
	/**
	 * Filled by the provider when the entity is saved; it is null on objects built with either
	 * constructor.
	 */
	@Id
	@GeneratedValue
	private Long id;

	//nazwa widoku
	private String document_view_name;
	
	//opis widoku
	private String document_view_desc;
	
	//id Procedury
	private String proc_def_id;
	
	//id aktywnosci
	private String task_def_id;
	
	//id uzytkownika
	private String user_id;
	
	//id klasy dokumentu, ktora maja spelniac wyswietlane dokumenty
	private Long doc_class_id;
	
	//czy odwracac kolejnosc wyswietlanych dokumentow
	private Boolean is_descending;
	
	//ile maksymalnie dokumentow ma nalezec do widoku
	private Integer amount;
	
	//pole na wyrażenie regularne
	private String regex;

	// w których miejscach widok ma być wyświetlany
	private DocumentViewDisplayLocation showOn;
	
	/**
	 * Sets every field except id, so the same object can be saved as a new row or used as an
	 * Example template, where fields left null add no condition.
	 */
	public DocumentViewsTable(String document_view_name,
			String document_view_desc, String proc_def_id, 
			String task_def_id, String user_id,
			Long doc_class_id, Boolean is_descending, Integer amount,
			String regex, DocumentViewDisplayLocation showOn) {
		
		this.document_view_name = document_view_name;
		this.document_view_desc = document_view_desc;
		this.proc_def_id = proc_def_id;
		this.task_def_id = task_def_id;
		this.user_id = user_id;
		this.doc_class_id = doc_class_id;
		this.is_descending = is_descending;
		this.amount = amount;
		this.regex = regex;
		this.showOn = showOn;
	}
	
	
	public Long getId() {
		return id;
	}

	public String getDocument_view_name() {
		return document_view_name;
	}

	public String getDocument_view_desc() {
		return document_view_desc;
	}

	public String getProc_def_id() {
		return proc_def_id;
	}

	public String getTask_def_id() {
		return task_def_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public Long getDoc_class_id() {
		return doc_class_id;
	}

	public Boolean getIs_descending() {
		return is_descending;
	}

	public Integer getAmount() {
		return amount;
	}
	
	public String getRegex() {
		return regex;
	}

	public DocumentViewDisplayLocation getShowOn() {
		return showOn;
	}


	public void setId(Long id) {
		this.id = id;
	}

	public void setDocument_view_name(String document_view_name) {
		this.document_view_name = document_view_name;
	}

	public void setDocument_view_desc(String document_view_desc) {
		this.document_view_desc = document_view_desc;
	}

	public void setProc_def_id(String proc_def_id) {
		this.proc_def_id = proc_def_id;
	}

	public void setTask_def_id(String task_def_id) {
		this.task_def_id = task_def_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setDoc_class_id(Long doc_class_id) {
		this.doc_class_id = doc_class_id;
	}

	public void setIs_descending(Boolean is_descending) {
		this.is_descending = is_descending;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void setShowOn(DocumentViewDisplayLocation showOn) {
		this.showOn = showOn;
	}


	/**
	 * The no-argument constructor lets JPA and Hibernate create instances when they load rows.
	 */
	public DocumentViewsTable() {

	}

}
