/*
 * A JPA entity for pm_process_data_tr. Each row stores one localized value of a ProcessData field,
 * and it owns the link to that setting through translated_entity_id.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The value of one field of a process setting in one locale.
 */
@Entity
@Table(name = "pm_process_data_tr")
@Getter
@Setter
public class ProcessDataTranslation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The locale is kept as a plain string, not as a Locale.
	 */
	private String locale;

	@Column(length = 1024)
	private String value;

	/**
	 * This is the owning side of ProcessData.translations. The setting is loaded lazily, only when
	 * it is first read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "translated_entity_id")
	private ProcessData translatedEntity;

	/**
	 * Stored by constant name and never null, so renaming a TranslatedFieldType constant leaves
	 * existing rows unreadable.
	 */
	@Column(name = "translated_field_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private TranslatedFieldType translatedFieldType;
}
