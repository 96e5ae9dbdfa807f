package com.valdador.pwfl.core;

/**
 * No way to restart the program is supported on this host.
 */
public class RestartNotSupportedException extends RuntimeException {
}
