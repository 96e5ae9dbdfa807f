/*
 * A JPA entity for the pm_process_data table. Each row holds one string value, found by its
 * process type name, task type name and field name, the same three keys that ProcessDataService
 * looks it up by. Its translations point back to it from ProcessDataTranslation.
 */
package com.valdador.pwfl.workflow.process;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A setting of a process definition, or of one of its activities (its icon, colour,
 * abbreviation...), with its translations.
 */
@Entity
@Table(name = "pm_process_data")
@Getter
@Setter
@NoArgsConstructor
public class ProcessData {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String processTypeName;

	/**
	 * Together with processTypeName and processFieldName, this picks out which setting the row
	 * holds.
	 */
	private String taskTypeName;

	private String processFieldName;

	private String processFieldValue;

	/**
	 * mappedBy puts the foreign key on ProcessDataTranslation.translatedEntity. Adding to this set
	 * alone stores no link; the translation's side must be set.
	 */
	@OneToMany(mappedBy = "translatedEntity")
	private Set<ProcessDataTranslation> translations = new HashSet<>();

	/**
	 * Leaves id null for the database to generate, and starts with an empty translation set.
	 */
	public ProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue) {
		this.processTypeName = processTypeName;
		this.taskTypeName = taskTypeName;
		this.processFieldName = processFieldName;
		this.processFieldValue = processFieldValue;
	}
}
