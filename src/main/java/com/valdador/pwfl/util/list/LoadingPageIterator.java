/*
 * Walks a paged source lazily, asking PageSupplier for one page at a time by absolute offset and
 * page size, and reading each page through an in-page index. The first page is loaded on the first
 * hasNext call. A page shorter than pageSize, or an empty page, ends the iteration.
 */
package com.valdador.pwfl.util.list;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoadingPageIterator<E> implements Iterator<E> {

  private final PageSupplier<E> pageSupplier;
  private final int pageSize;

  private int currentPageOffset = 0;
  private int absoluteOffset = 0;
  private List<E> currentPage = null;

  @Override
  public boolean hasNext() {
    if (currentPage == null) {
      // A null page from the supplier throws NullPointerException here rather than ending the
      // iteration.
      currentPage = Objects.requireNonNull(pageSupplier.requestPage(absoluteOffset, pageSize));
    }
    int currentPageSize = currentPage.size();
    if (currentPageOffset < currentPageSize) {
      return true;
    }
    // With pageSize 10, a page of 7 items ends after 7 reads without another request, because 7 <
    // 10. A full page of 10 triggers a fetch at offset 10, and an empty result there ends the
    // iteration.
    if (currentPageSize < pageSize) {
      return false;
    }
    currentPageOffset = 0;
    absoluteOffset += pageSize;
    currentPage = Objects.requireNonNull(pageSupplier.requestPage(absoluteOffset, pageSize));
    return !currentPage.isEmpty();
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return currentPage.get(currentPageOffset++);
  }

  public Stream<E> asStream() {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED | Spliterator.IMMUTABLE), false);
  }
}
