/*
 * Stores one localized text for one field of a dashboard, keyed by locale and field type, with
 * Lombok generating the accessors, both constructors and a builder.
 */
package com.valdador.pwfl.dashboard.internal;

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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "pm_dashboard_translations")
public class UserDashboardTranslation {
    private static final String SEQ = "pm_dashboard_tr_id_seq";
    /**
     * Equals the field name below and the mappedBy value UserDashboard uses for its translations.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    private String locale;

    /**
     * Translated text is capped at 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    /**
     * This side owns the link through the translated_entity_id column, and the dashboard is
     * fetched lazily.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserDashboard translatedEntity;

    /**
     * Stored as the enum constant's name, so renaming a constant no longer matches existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
