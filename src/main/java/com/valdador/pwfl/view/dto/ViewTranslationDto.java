/*
 * Holds one translated value of a view, tagged by its locale text and by whether it translates the
 * name or the description, together with the translated view's id and name.
 */
package com.valdador.pwfl.view.dto;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One translation of a view's name or description.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewTranslationDto {
    private Long id;
    private String locale;
    private String value;
    private Long translatedViewId;
    private String translatedViewName;
    private TranslatedFieldType translatedFieldType;
}
