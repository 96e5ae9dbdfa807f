/*
 * Holds the data for one dashboard tile as a mutable bean. Converters fill it through the
 * generated builder. The constructor property names let bean-aware tools map named values to the
 * constructor arguments.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MostUsedTileDto {

    private Long id;
    private String name;
    private Boolean counted;
    private Boolean newWindow;
    /**
     * The count is kept as text. The converters shown set counted to false and never set a count,
     * so it stays null.
     */
    private String count;
    private String icon;
    private String tileColor;
    private String actionLink;
    private String actionMessage;

    /**
     * The builder and this constructor take all nine values in field order. Any value the builder
     * is not given stays null.
     */
    @Builder
    @ConstructorProperties({"id", "name", "counted", "newWindow", "count", "icon", "tileColor", "actionLink", "actionMessage"})
    public MostUsedTileDto(Long id, String name, Boolean counted, Boolean newWindow, String count, String icon, String tileColor, String actionLink, String actionMessage) {
        this.id = id;
        this.name = name;
        this.counted = counted;
        this.newWindow = newWindow;
        this.count = count;
        this.icon = icon;
        this.tileColor = tileColor;
        this.actionLink = actionLink;
        this.actionMessage = actionMessage;
    }
}
