package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

/**
 * A most-used entry that cannot be shown as a tile: its target is gone or the user may not see it.
 */
public class TileConversionException extends Exception {

    public TileConversionException(String message) {
        super(message);
    }

    public TileConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
