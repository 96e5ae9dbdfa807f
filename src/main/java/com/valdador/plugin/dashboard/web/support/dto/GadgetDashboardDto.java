/*
 * Transfer object for a dashboard shown together with its gadgets. It has the same identity,
 * naming, owner, type and copy-button fields as DashboardDto, but carries a gadget list instead of
 * shares and has no abbreviation, color or process definition id. There are no setters, so values
 * are fixed once build() calls the package-private constructor. The fields are not final, however,
 * and the gadget list is kept by reference.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;

public class GadgetDashboardDto {
    private String id;
    private String name;
    private String translatedName;
    private String description;
    private String translatedDescription;
    private Date created;
    private OwnerDto owner;
    /**
     * getGadgets returns this list as-is, so its contents can still be changed through that
     * reference.
     */
    private List<GadgetDto> gadgets;
    private DashboardType type;
    private boolean hideCopyButton;

    /**
     * With no no-arg constructor and no setters, this annotated constructor is how bean-aware
     * deserializers create instances. The name array must match the parameter order.
     */
    @ConstructorProperties({"id", "name", "translatedName", "description", "translatedDescription", "created", "owner", "gadgets", "type", "hideCopyButton"})
    GadgetDashboardDto(String id, String name, String translatedName, String description, String translatedDescription, Date created, OwnerDto owner, List<GadgetDto> gadgets, DashboardType type, boolean hideCopyButton) {
        this.id = id;
        this.name = name;
        this.translatedName = translatedName;
        this.description = description;
        this.translatedDescription = translatedDescription;
        this.created = created;
        this.owner = owner;
        this.gadgets = gadgets;
        this.type = type;
        this.hideCopyButton = hideCopyButton;
    }

    /**
     * Needed from outside the package, where the constructor cannot be called.
     */
    public static GadgetDashboardDtoBuilder builder() {
        return new GadgetDashboardDtoBuilder();
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getTranslatedName() {
        return this.translatedName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTranslatedDescription() {
        return this.translatedDescription;
    }

    public Date getCreated() {
        return this.created;
    }

    public OwnerDto getOwner() {
        return this.owner;
    }

    public List<GadgetDto> getGadgets() {
        return this.gadgets;
    }

    public DashboardType getType() {
        return this.type;
    }

    public boolean isHideCopyButton() {
        return this.hideCopyButton;
    }

    /**
     * Collects the ten values for build(). Unset references stay null and hideCopyButton stays
     * false.
     */
    public static class GadgetDashboardDtoBuilder {
        private String id;
        private String name;
        private String translatedName;
        private String description;
        private String translatedDescription;
        private Date created;
        private OwnerDto owner;
        private List<GadgetDto> gadgets;
        private DashboardType type;
        private boolean hideCopyButton;

        GadgetDashboardDtoBuilder() {
        }

        public GadgetDashboardDtoBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public GadgetDashboardDtoBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public GadgetDashboardDtoBuilder translatedName(final String translatedName) {
            this.translatedName = translatedName;
            return this;
        }

        public GadgetDashboardDtoBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public GadgetDashboardDtoBuilder translatedDescription(final String translatedDescription) {
            this.translatedDescription = translatedDescription;
            return this;
        }

        public GadgetDashboardDtoBuilder created(final Date created) {
            this.created = created;
            return this;
        }

        public GadgetDashboardDtoBuilder owner(final OwnerDto owner) {
            this.owner = owner;
            return this;
        }

        public GadgetDashboardDtoBuilder gadgets(final List<GadgetDto> gadgets) {
            this.gadgets = gadgets;
            return this;
        }

        public GadgetDashboardDtoBuilder type(final DashboardType type) {
            this.type = type;
            return this;
        }

        public GadgetDashboardDtoBuilder hideCopyButton(final boolean hideCopyButton) {
            this.hideCopyButton = hideCopyButton;
            return this;
        }

        public GadgetDashboardDto build() {
            // Positional call, so keep the argument order aligned with the constructor; swapping
            // neighbouring String arguments would still compile. Repeated calls give separate DTOs
            // that share the same gadget list and date.
            return new GadgetDashboardDto(this.id, this.name, this.translatedName, this.description, this.translatedDescription, this.created, this.owner, this.gadgets, this.type, this.hideCopyButton);
        }

        @Override
        public String toString() {
            // Includes every field, with owner and gadgets shown through their own toString.
            return "GadgetDashboardDto.GadgetDashboardDtoBuilder(id=" + this.id + ", name=" + this.name + ", translatedName=" + this.translatedName + ", description=" + this.description + ", translatedDescription=" + this.translatedDescription + ", created=" + this.created + ", owner=" + this.owner + ", gadgets=" + this.gadgets + ", type=" + this.type + ", hideCopyButton=" + this.hideCopyButton + ")";
        }
    }
}
