/*
 * A JPA entity for pm_process_docclass that links a process definition id to one archive
 * DocumentClass.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class that documents of a process definition's processes may have.
 */
@Entity
@Table(name = "pm_process_docclass")
@Getter
@Setter
public class ProcessDocumentClass {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Plain string id of the definition, with no relation mapped.
	 */
	private String processDefId;

	/**
	 * Loaded eagerly by JPA's default for many-to-one, through column docclassid.
	 */
	@ManyToOne
	@JoinColumn(name = "docclassid")
	private DocumentClass docclass;
}
