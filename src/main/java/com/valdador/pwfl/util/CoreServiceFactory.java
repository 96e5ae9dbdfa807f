package com.valdador.pwfl.util;

/**
 * The program's services under the name that some callers use: the same as {@link ServiceFactory}.
 */
public class CoreServiceFactory extends ServiceFactory {
}
