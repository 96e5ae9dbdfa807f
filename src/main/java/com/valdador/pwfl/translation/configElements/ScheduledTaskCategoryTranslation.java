/*
 * Maps table pm_scheduled_tasks_cat_tr, where each row stores one locale's text for one field of a
 * ScheduledTaskCategory. The category is referenced through translated_entity_id, and the field is
 * identified by a TranslatedFieldType stored as its name. Lombok generates the getters, setters,
 * builder and no-arg and all-args constructors.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;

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
@Table(name = "pm_scheduled_tasks_cat_tr")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledTaskCategoryTranslation {

    private static final String SEQ = "pm_scheduledtaskscat_tr_id_seq";
    /**
     * Property name of the owning-entity link, for use in joins or criteria paths.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = ScheduledTaskCategoryTranslation.SEQ)
    @SequenceGenerator(name = ScheduledTaskCategoryTranslation.SEQ, sequenceName = ScheduledTaskCategoryTranslation.SEQ)
    private Long id;

    private String locale;

    /**
     * The column definition limits the translated text to 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private ScheduledTaskCategory translatedEntity;

    @Column(name = "translated_field_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private TranslatedFieldType translatedFieldType;
}
