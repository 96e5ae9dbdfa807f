/*
 * Builds one display row for a favourite by copying the strings a FavouritesRenderer produces into
 * fields that a view reads through the Lombok getters. The constructors run the renderer at once,
 * so the row is a snapshot of its output at that moment. The four-argument form then lets a given
 * tile color or icon replace what the renderer chose, while a null argument keeps the rendered
 * value.
 */
package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Getter
@Setter
@NoArgsConstructor
public class FavouriteRow {
    
    private static final Logger logger = LoggerFactory.getLogger(FavouriteRow.class);
    
    private String name;
    private String type;
    private String description;
    private String count;
    private String icon;
    private String tileColor;
    private String action;
    private FavouriteElement favourite;
    
    public FavouriteRow(FavouriteElement favourite, FavouritesRenderer renderer) {
        Assert.notNull(favourite, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(renderer, "[Assertion failed] - this argument is required; it must not be null");
        this.favourite = favourite;
        executeRenderer(renderer);
    }
    
    public FavouriteRow(FavouriteElement favourite, FavouritesRenderer renderer, DivanteColor tileColor, DivanteIcon icon) {
        this(favourite, renderer);
        if (Objects.nonNull(tileColor))
            this.tileColor = tileColor.getCode();
        if (Objects.nonNull(icon))
            this.icon = icon.getCode();
    }

    private void executeRenderer(FavouritesRenderer renderer) {
        logger.debug("Rendering favourite row: {}", favourite.getName());
        name = renderer.renderName();
        type = renderer.renderType();
        description = renderer.renderDescription();
        // The renderer is only asked for a count when the favourite is counted; otherwise the
        // count stays null.
        count = favourite.isCounted() ? renderer.renderCount() : null;
        // A null icon from the renderer falls back to the star icon code, and a null color on the
        // next line falls back to blue, so these two fields take a default instead of the
        // renderer's null.
        icon = Objects.isNull(renderer.renderIcon()) ?  DivanteIcon.STAR.getCode() : renderer.renderIcon();
        tileColor = Objects.isNull(renderer.renderTileColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileColor();
        action = renderer.renderAction();
    }
    
}
