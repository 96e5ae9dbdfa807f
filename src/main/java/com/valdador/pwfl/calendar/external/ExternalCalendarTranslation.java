/*
 * Stores the name of an external calendar in one language. The calendar service returns the row
 * whose field type and language match a request, and otherwise falls back to the calendar's own
 * name.
 */
package com.valdador.pwfl.calendar.external;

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

/**
 * The name of an external calendar in one language.
 */
@Entity
@Table(name = "pm_ext_cal_translations")
@SequenceGenerator(name = "pm_ext_cal_tr_id_seq", sequenceName = "pm_ext_cal_tr_id_seq")
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ExternalCalendarTranslation {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_cal_tr_id_seq")
    private Long id;

    /**
     * Compared with Locale.getLanguage(), so only a bare language code such as en can match, not
     * en_US.
     */
    private String locale;

    /**
     * A translated value may hold up to 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    /**
     * A lazy link to the calendar that owns this row.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ExternalCalendarEntity translatedEntity;

    /**
     * Stored by constant name and required, so renaming a constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
