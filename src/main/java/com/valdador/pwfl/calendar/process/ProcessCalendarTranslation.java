/*
 * JPA entity holding one translated text for one field of a process calendar in one language. Its
 * ids come from the pm_proc_cal_tr_id_seq sequence, and Lombok generates the accessors, builder
 * and constructors.
 */
package com.valdador.pwfl.calendar.process;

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
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pm_proc_cal_translations")
@SequenceGenerator(name = "pm_proc_cal_tr_id_seq", sequenceName = "pm_proc_cal_tr_id_seq")
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ProcessCalendarTranslation {

	/**
	 * Equals the name of the translatedEntity property, so it can be passed as a join path, for
	 * example to findByLocale.
	 */
	public final static String JOIN_TRANSLATED_ENTITY = "translatedEntity";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_tr_id_seq")
	private Long id;
	/**
	 * findByLocale and getProcessCalendarTranslation both compare it with Locale.getLanguage()
	 * ("pl").
	 */
	private String locale;

	/**
	 * Translated text of up to 1024 characters.
	 */
	@Column(length = 1024)
	private String value;

	/**
	 * The owning calendar is loaded lazily through the translated_entity_id column.
	 */
	@JoinColumn(name = "translated_entity_id")
	@ManyToOne(fetch = FetchType.LAZY)
	private ProcessCalendarEntity translatedEntity;

	/**
	 * Stored as the enum constant's name. It is required and names which calendar field this row
	 * translates.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "translated_field_type", nullable = false)
	private TranslatedFieldType translatedFieldType;
}
