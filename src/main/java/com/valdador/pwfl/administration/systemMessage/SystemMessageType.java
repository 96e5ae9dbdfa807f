package com.valdador.pwfl.administration.systemMessage;

/**
 * How a system message is shown: as a banner, or in a window.
 */
public enum SystemMessageType {
    BANNER, WINDOW
}
