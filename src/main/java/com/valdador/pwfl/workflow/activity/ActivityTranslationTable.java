/*
 * Maps one row of pm_activity_translation: an activity definition's name in one language, keyed by
 * package, process definition, activity definition and language.
 */
package com.valdador.pwfl.workflow.activity;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The name of an activity definition in one language; its definition ids are readable both
 * through the id and on their own.
 */
@Entity
@Table(name = "pm_activity_translation")
@Getter
@Setter
public class ActivityTranslationTable {

	@EmbeddedId
	private Id id;

	/**
	 * Read-only copies of the key's columns; insertable and updatable false leave writing these
	 * columns to the embedded id.
	 */
	@Column(name = "packageid", insertable = false, updatable = false)
	private String packageId;

	@Column(name = "processdefid", insertable = false, updatable = false)
	private String processDefId;

	@Column(name = "activitydefid", insertable = false, updatable = false)
	private String activityDefId;

	private String name;

	/**
	 * Equality over all four fields, which Hibernate needs to match composite ids.
	 */
	@Embeddable
	@Getter
	@Setter
	@EqualsAndHashCode
	public static class Id implements Serializable {

		@Column(name = "packageid")
		private String packageId;

		@Column(name = "processdefid")
		private String processDefId;

		@Column(name = "activitydefid")
		private String activityDefId;

		private String language;
	}
}
