package com.valdador.pwfl.web.dto.view;

import com.valdador.pwfl.view.ViewAccessLevel;

import lombok.Builder;
import lombok.Getter;

/**
 * A saved search view as the view controller lists and exports it: its names and description
 * as stored and translated, its access level, owner and icon.
 */
@Getter
@Builder
public class ViewDto {
    private Long id;
    private String name;
    private String translatedName;
    private ViewAccessLevel accessLevel;
    private String translatedAccessLevel;
    private String description;
    private String translatedDescription;
    private String ownerUsername;
    private String ownerFullName;
    private String iconName;
    private String iconColor;
}
