/*
 * Carries the fields of one dashboard, including its owner, share list, type and translated texts,
 * as a mutable bean. Instances come from the package-private constructor or from the builder
 * generated on it, and every field also gets a getter and a setter.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DashboardDto {

    private String id;

    private String name;

    private String translatedName;

    private String description;

    private String translatedDescription;

    private Date created;

    private OwnerDto owner;

    private List<ShareDto> shares;

    private DashboardType type;

    private String abbreviation;

    private String translatedAbbreviation;

    private DivanteColor color;

    private String processDefId;

    /**
     * The ConstructorProperties names pair with the parameters by position, so they must follow
     * the parameter order whenever one is added or moved. The builder fills any property left
     * unset with null.
     */
    @Builder
    @ConstructorProperties({"id", "name", "translatedName", "description", "translatedDescription", "created", "owner",
            "shares", "type", "abbreviation", "translatedAbbreviation", "color", "processDefId"})
    DashboardDto(final String id, final String name, final String translatedName, final String description,
            final String translatedDescription, final Date created, final OwnerDto owner, final List<ShareDto> shares,
            final DashboardType type, final String abbreviation, final String translatedAbbreviation,
            final DivanteColor color, final String processDefId) {
        this.id = id;
        this.name = name;
        this.translatedName = translatedName;
        this.description = description;
        this.translatedDescription = translatedDescription;
        this.created = created;
        this.owner = owner;
        // The list is stored as passed, with no null check or copy.
        this.shares = shares;
        this.type = type;
        this.abbreviation = abbreviation;
        this.translatedAbbreviation = translatedAbbreviation;
        this.color = color;
        this.processDefId = processDefId;
    }
}
