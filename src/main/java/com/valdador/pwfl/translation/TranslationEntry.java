/*
 * A JPA entity for the pm_translations table: each row holds one translated value for a key,
 * identified by source, locale and scope. Lombok generates the getters, setters, constructors and
 * builder.
 */
package com.valdador.pwfl.translation;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
@Entity
@Table(name = "pm_translations")
public class TranslationEntry {

	private static final String SEQ = "pm_translations_id_seq";

	/**
	 * Sets the length of the value column at 1024 characters in the mapping.
	 */
	public static final int MAX_TRANSLATION_LENGTH = 1024;

	/**
	 * The id comes from the pm_translations_id_seq sequence, and property access means Hibernate
	 * reads and writes it through the getter and setter.
	 */
	@Column(nullable = false)
	@Id
	@Access(AccessType.PROPERTY)
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
	@SequenceGenerator(name = SEQ, sequenceName = SEQ)
	private Long id;

	@Column(nullable = false)
	private String source;

	/**
	 * The DAO queries compare this column to a lowercased language code such as "pl", never to a
	 * full tag like "pl-PL".
	 */
	private String locale;

	@Column(name = "translation_key", nullable = false)
	private String key;

	@Column(length = MAX_TRANSLATION_LENGTH)
	private String value;

	/**
	 * The scope is stored as the enum constant's name, so renaming a TranslatorScope constant
	 * leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private TranslatorScope scope;
}
