/*
 * Holds a tile gadget's settings and, after executeTileRenderer runs, the display strings a
 * renderer produced for it. A FavouritesRendererSupport renderer reads this object's name and type
 * through getTileDto, so this object must be set on that renderer before the method runs. The
 * method then overwrites those fields with the rendered results, and it applies the same star icon
 * and blue color defaults that FavouriteRow uses.
 */
package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name","type","counted","newWindow","count","icon","tileColor","action","parameter","renderer","hasCustomName","theme","hideOnError"})))
@NoArgsConstructor
public class TileDto {
    
    private static final Logger logger = LoggerFactory.getLogger(TileDto.class);
    
    private String name;
    private String type;
    private Boolean counted;
    private Boolean newWindow;
    private String count;
    private String icon;
    private String tileColor;
    private String action;
    private String parameter;
    private FavouritesRenderer renderer;
    private boolean hasCustomName;
    private String theme;
    private Boolean hideOnError;
    
    // Uses the renderer passed as the argument, not the renderer field. The parameter, theme,
    // newWindow and hideOnError fields are left untouched.
    public void executeTileRenderer(FavouritesRenderer renderer) {
        logger.debug("Rendering tile content: {}", getName());
        name = renderer.renderTileGadgetName();
        type = renderer.renderTileGadgetType();
        // A null counted flag is treated as false, so the count is cleared.
        count = Boolean.TRUE.equals(counted) ? renderer.renderTileGadgetCount() : null;
        icon = Objects.isNull(renderer.renderTileGadgetIcon()) ?  DivanteIcon.STAR.getCode() : renderer.renderTileGadgetIcon();
        tileColor = Objects.isNull(renderer.renderTileGadgetColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileGadgetColor();
        action = renderer.renderTileGadgetAction();
    }
    
}
