/*
 * JPA entity on the table pm_process_translation, read through ProcessTranslationDao and
 * ProcessTranslationService; each row pairs a process id and a language with a name.
 */
package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The name of a process instance in one language.
 */
@Entity
@Table(name = "pm_process_translation")
@Getter
@Setter
public class ProcessTranslationTable {

	/**
	 * The database fills the id on insert from an identity column, so a new row has a null id
	 * until it is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processid")
	private String processId;

	private String language;

	private String name;
}
