package com.valdador.pwfl.favourites.view;

/**
 * Renders one favourite as a row, or as a tile of a gadget: each method gives one piece of text
 * (or markup), null where the favourite has none.
 */
public interface FavouritesRenderer {

    String renderName();

    String renderType();

    String renderDescription();

    String renderCount();

    String renderIcon();

    String renderTileColor();

    String renderAction();

    String renderTileGadgetName();

    String renderTileGadgetType();

    String renderTileGadgetDescription();

    String renderTileGadgetCount();

    String renderTileGadgetIcon();

    String renderTileGadgetColor();

    String renderTileGadgetAction();
}
