/*
 * Mutable transfer object carrying one dashboard's display data to the web layer. It holds raw and
 * translated name, description and abbreviation side by side, plus creation date, owner, shares,
 * type, color, a process definition id and the copy-button flag. Instances come from the nested
 * builder, whose build() passes every collected field to the package-private constructor; the
 * public setters allow changes afterwards. Lists and dates are stored and returned by reference,
 * never copied.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;

public class DashboardDto {
    /**
     * Held as a String, although DashboardService takes dashboard ids as Long.
     */
    private String id;
    private String name;
    /**
     * Each translated field is independent of its raw counterpart. Nothing here derives one from
     * the other, so whoever builds the DTO must fill both.
     */
    private String translatedName;
    private String description;
    private String translatedDescription;
    private Date created;
    private OwnerDto owner;
    private List<ShareDto> shares;
    private DashboardType type;
    private String abbreviation;
    private String translatedAbbreviation;
    /**
     * Typed as DivanteColor here, whereas DashboardProperties carries color as a plain String.
     */
    private DivanteColor color;
    private String processDefId;
    /**
     * A primitive, so a builder that never sets it produces false rather than null.
     */
    private boolean hideCopyButton;

    /**
     * The names let bean-aware deserializers map properties onto these parameters by name. They
     * must follow the parameter order exactly, or values land in the wrong fields.
     */
    @ConstructorProperties({"id", "name", "translatedName", "description", "translatedDescription", "created", "owner", "shares", "type", "abbreviation", "translatedAbbreviation", "color", "processDefId", "hideCopyButton"})
    DashboardDto(String id, String name, String translatedName, String description, String translatedDescription, Date created, OwnerDto owner, List<ShareDto> shares, DashboardType type, String abbreviation, String translatedAbbreviation, DivanteColor color, String processDefId, boolean hideCopyButton) {
        this.id = id;
        this.name = name;
        this.translatedName = translatedName;
        this.description = description;
        this.translatedDescription = translatedDescription;
        this.created = created;
        this.owner = owner;
        this.shares = shares;
        this.type = type;
        this.abbreviation = abbreviation;
        this.translatedAbbreviation = translatedAbbreviation;
        this.color = color;
        this.processDefId = processDefId;
        this.hideCopyButton = hideCopyButton;
    }

    /**
     * Entry point for construction from outside the package, since the constructor is
     * package-private.
     */
    public static DashboardDtoBuilder builder() {
        return new DashboardDtoBuilder();
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTranslatedName(final String translatedName) {
        this.translatedName = translatedName;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setTranslatedDescription(final String translatedDescription) {
        this.translatedDescription = translatedDescription;
    }

    /**
     * The Date is kept as given, so later changes to that object show through getCreated.
     */
    public void setCreated(final Date created) {
        this.created = created;
    }

    public void setOwner(final OwnerDto owner) {
        this.owner = owner;
    }

    /**
     * Stores the caller's list itself, so later additions or removals on that list show through
     * getShares.
     */
    public void setShares(final List<ShareDto> shares) {
        this.shares = shares;
    }

    public void setType(final DashboardType type) {
        this.type = type;
    }

    public void setAbbreviation(final String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setTranslatedAbbreviation(final String translatedAbbreviation) {
        this.translatedAbbreviation = translatedAbbreviation;
    }

    public void setColor(final DivanteColor color) {
        this.color = color;
    }

    public void setProcessDefId(final String processDefId) {
        this.processDefId = processDefId;
    }

    public void setHideCopyButton(final boolean hideCopyButton) {
        this.hideCopyButton = hideCopyButton;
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

    public List<ShareDto> getShares() {
        return this.shares;
    }

    public DashboardType getType() {
        return this.type;
    }

    public String getAbbreviation() {
        return this.abbreviation;
    }

    public String getTranslatedAbbreviation() {
        return this.translatedAbbreviation;
    }

    public DivanteColor getColor() {
        return this.color;
    }

    public String getProcessDefId() {
        return this.processDefId;
    }

    public boolean isHideCopyButton() {
        return this.hideCopyButton;
    }

    /**
     * Each method stores one value and returns this for chaining. Fields never set stay null, or
     * false for hideCopyButton.
     */
    public static class DashboardDtoBuilder {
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
        private boolean hideCopyButton;

        /**
         * Package-private, so code outside the package obtains builders only through
         * DashboardDto.builder().
         */
        DashboardDtoBuilder() {
        }

        public DashboardDtoBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public DashboardDtoBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public DashboardDtoBuilder translatedName(final String translatedName) {
            this.translatedName = translatedName;
            return this;
        }

        public DashboardDtoBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public DashboardDtoBuilder translatedDescription(final String translatedDescription) {
            this.translatedDescription = translatedDescription;
            return this;
        }

        public DashboardDtoBuilder created(final Date created) {
            this.created = created;
            return this;
        }

        public DashboardDtoBuilder owner(final OwnerDto owner) {
            this.owner = owner;
            return this;
        }

        public DashboardDtoBuilder shares(final List<ShareDto> shares) {
            this.shares = shares;
            return this;
        }

        public DashboardDtoBuilder type(final DashboardType type) {
            this.type = type;
            return this;
        }

        public DashboardDtoBuilder abbreviation(final String abbreviation) {
            this.abbreviation = abbreviation;
            return this;
        }

        public DashboardDtoBuilder translatedAbbreviation(final String translatedAbbreviation) {
            this.translatedAbbreviation = translatedAbbreviation;
            return this;
        }

        public DashboardDtoBuilder color(final DivanteColor color) {
            this.color = color;
            return this;
        }

        public DashboardDtoBuilder processDefId(final String processDefId) {
            this.processDefId = processDefId;
            return this;
        }

        public DashboardDtoBuilder hideCopyButton(final boolean hideCopyButton) {
            this.hideCopyButton = hideCopyButton;
            return this;
        }

        /**
         * Passes all fourteen fields positionally, so their order must follow the constructor's
         * parameter list. Many neighbouring parameters are Strings, so a swap would still compile.
         * Each call returns a new DTO that shares the same list, owner and date objects.
         */
        public DashboardDto build() {
            return new DashboardDto(this.id, this.name, this.translatedName, this.description, this.translatedDescription, this.created, this.owner, this.shares, this.type, this.abbreviation, this.translatedAbbreviation, this.color, this.processDefId, this.hideCopyButton);
        }

        @Override
        public String toString() {
            // Prints every field; owner and shares appear through their own toString.
            return "DashboardDto.DashboardDtoBuilder(id=" + this.id + ", name=" + this.name + ", translatedName=" + this.translatedName + ", description=" + this.description + ", translatedDescription=" + this.translatedDescription + ", created=" + this.created + ", owner=" + this.owner + ", shares=" + this.shares + ", type=" + this.type + ", abbreviation=" + this.abbreviation + ", translatedAbbreviation=" + this.translatedAbbreviation + ", color=" + this.color + ", processDefId=" + this.processDefId + ", hideCopyButton=" + this.hideCopyButton + ")";
        }
    }
}
