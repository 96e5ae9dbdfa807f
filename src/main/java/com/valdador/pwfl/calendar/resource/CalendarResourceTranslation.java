/*
 * Persisted translation of one calendar resource field: a language code, the translated text, the
 * owning CalendarResourceEntity and which field it replaces. The translation DAO finds rows by
 * language, checks for duplicates on (locale, translatedEntity, translatedFieldType), and reads
 * value in place of the resource's own name or description. Ids come from the sequence declared on
 * the class.
 */
package com.valdador.pwfl.calendar.resource;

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

/**
 * Entity класс, который отображает перевод имени или описания ресурса календаря (см. {@link TranslatedFieldType}).
 */
@Getter
@Setter
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pm_cal_res_translations")
@SequenceGenerator(name = "pm_cal_res_tr_id_seq", sequenceName = "pm_cal_res_tr_id_seq")
public class CalendarResourceTranslation {

    /**
     * Equals the translatedEntity property name, so it can be passed as a join path to
     * findByLocale to fetch the resource along with the rows.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    /**
     * Filled from pm_cal_res_tr_id_seq on save; builder-made instances leave it null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_cal_res_tr_id_seq")
    private Long id;

    /**
     * findByLocale and the translation lookup match this against Locale.getLanguage(), e.g. "pl".
     */
    private String locale; // locale in language-tag format

    /**
     * Holds at most 1024 characters; when present, the DAO's COALESCE lookup returns it instead of
     * the resource column.
     */
    @Column(length = 1024)
    private String value;

    /**
     * Lazy: the service reads getTranslatedEntity().getId() for cache invalidation inside its
     * transaction.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private CalendarResourceEntity translatedEntity;

    /**
     * Stored as the enum name; the service rejects a null type before saving, so a missing value
     * never reaches this non-null column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
