package com.talrarex.database;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

/**
 * A process type (a process definition id) and the table that holds the indexes of its
 * processes. The properties keep the names of their accessors (SProcessTypeName), as the queries
 * name them.
 */
@Entity
@Table(name = "processtypestable")
@SequenceGenerator(name = "processtypestable_seq", sequenceName = "processtypestable_seq")
public class ProcessTypesTable {

	private Long id;

	private String sProcessTypeName;

	private String sProcessIndecesTable;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "processtypestable_seq")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "processtypename", unique = true)
	public String getSProcessTypeName() {
		return sProcessTypeName;
	}

	public void setSProcessTypeName(String sProcessTypeName) {
		this.sProcessTypeName = sProcessTypeName;
	}

	@Column(name = "processindecestable")
	public String getSProcessIndecesTable() {
		return sProcessIndecesTable;
	}

	public void setSProcessIndecesTable(String sProcessIndecesTable) {
		this.sProcessIndecesTable = sProcessIndecesTable;
	}
}
