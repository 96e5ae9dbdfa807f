package com.valdador.plugin.framework;

/**
 * A part of a plugin, made from one element of its descriptor; it may hand an object to the host.
 */
public interface Module<T> {

    T getObject();
}
