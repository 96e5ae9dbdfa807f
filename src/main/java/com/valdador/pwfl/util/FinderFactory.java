package com.valdador.pwfl.util;

/**
 * The program's finders for code that Spring does not create: each one is the root context's
 * bean of its type.
 */
public class FinderFactory {
}
