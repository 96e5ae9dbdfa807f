/*
 * Carries a saved view's fields to callers as plain values: the access level and icon as text
 * codes, the result flag as a boolean, and the name both as stored and as translated for the
 * request's language.
 */
package com.valdador.pwfl.view.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved search view as the services hand it on.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewDto {
    private Long id;
    private String name;
    private String translatedName;
    private String description;
    private String accessLevel;
    private String source;
    private String ownerUsername;
    private String iconName;
    private String iconColor;
    private String searchFormModel;
    private boolean showSearchResultOnResults;
}
