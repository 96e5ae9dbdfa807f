/*
 * Carries one dashboard together with its gadget list rather than shares. Only getters are
 * generated, so once the constructor or its builder has run, no method of this class can change
 * the fields.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
public class GadgetDashboardDto {

    private String id;

    private String name;

    private String translatedName;

    private String description;

    private String translatedDescription;

    private Date created;

    private OwnerDto owner;

    private List<GadgetDto> gadgets;

    private DashboardType type;

    /**
     * Parameter order must match the ConstructorProperties names. Unlike the dashboard DTO, this
     * one has no abbreviation, translatedAbbreviation, color or processDefId.
     */
    @Builder
    @ConstructorProperties({"id", "name", "translatedName", "description", "translatedDescription", "created", "owner",
            "gadgets", "type"})
    GadgetDashboardDto(final String id, final String name, final String translatedName, final String description,
            final String translatedDescription, final Date created, final OwnerDto owner, final List<GadgetDto> gadgets,
            final DashboardType type) {
        this.id = id;
        this.name = name;
        this.translatedName = translatedName;
        this.description = description;
        this.translatedDescription = translatedDescription;
        this.created = created;
        this.owner = owner;
        this.gadgets = gadgets;
        this.type = type;
    }
}
