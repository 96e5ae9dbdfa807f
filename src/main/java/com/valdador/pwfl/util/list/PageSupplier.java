/*
 * Callback returning up to pageSize items starting at offset.
 */
package com.valdador.pwfl.util.list;

import java.util.List;

@FunctionalInterface
public interface PageSupplier<E> {

  List<E> requestPage(int offset, int pageSize);
}
