/*
 * Maps table pm_usersearchviews_tr, holding one locale's text for one field of a
 * UserSearchViewTable row, and converts rows into ViewTranslationDto objects. The static to method
 * copies the scalar fields and flattens the linked view to its id and name.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.view.dto.ViewTranslationDto;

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
@Table(name = "pm_usersearchviews_tr")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserSearchViewTranslation {

    private static final String SEQ = "pm_usersearchviews_tr_id_seq";
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = UserSearchViewTranslation.SEQ)
    @SequenceGenerator(name = UserSearchViewTranslation.SEQ, sequenceName = UserSearchViewTranslation.SEQ)
    private Long id;

    private String locale;

    @Column(length = 1024)
    private String value;

    /**
     * This is a lazy link, and to reads getViewName from it. That call loads the view unless it is
     * already initialized, so it may need an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private UserSearchViewTable translatedEntity;

    @Column(name = "translated_field_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private TranslatedFieldType translatedFieldType;

    /**
     * Builds a DTO from a translation. A missing view yields null for both translatedViewId and
     * translatedViewName, so an unlinked row gives id, locale, value and field type but no view
     * data. The argument itself must not be null.
     */
    public static ViewTranslationDto to(UserSearchViewTranslation translation) {
        return ViewTranslationDto.builder()
                .id(translation.getId())
                .locale(translation.getLocale())
                .value(translation.getValue())
                .translatedViewId(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getId() : null)
                .translatedViewName(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getViewName() : null)
                .translatedFieldType(translation.getTranslatedFieldType())
                .build();
    }
}
