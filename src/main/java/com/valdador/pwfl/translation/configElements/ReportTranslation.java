/*
 * Maps a row of pm_reports_tr, which holds one report field's text in one locale. It turns that
 * row into a ReportTranslationWrapper that carries the report's id in place of the report entity.
 * Lombok generates the accessors, the builder and the constructors.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.report.ReportTranslationWrapper;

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

/**
 * The translation of one field of a report into one locale.
 */
@Entity
@Table(name = "pm_reports_tr")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportTranslation {

    private static final String SEQ = "pm_reports_tr_id_seq";

    /**
     * With allocationSize 1, each insert takes one value from pm_reports_tr_id_seq, so that
     * sequence must step by 1.
     */
    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String locale;

    @Column(length = 1024)
    private String value;

    /**
     * Lazy: the report row is read only when first touched, and that needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private ReportsTable translatedEntity;

    /**
     * Required and stored by name, so renaming a constant breaks rows already saved.
     */
    @Column(name = "translated_field_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private TranslatedFieldType translatedFieldType;

    /** Call it while the session is open: it reads the report's id. */
    public static ReportTranslationWrapper to(ReportTranslation translation) {
        // A translation with no report yields a null translatedReportId instead of failing.
        return ReportTranslationWrapper.builder()
                .id(translation.getId())
                .locale(translation.getLocale())
                .value(translation.getValue())
                .translatedReportId(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getId() : null)
                .translatedFieldType(translation.getTranslatedFieldType())
                .build();
    }
}
