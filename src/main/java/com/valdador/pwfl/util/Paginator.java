/*
 * Pages an in-memory list and reports the full size with each page. The page methods turn a page
 * number into an offset (page × pageSize) and copy the selected items into a new LinkedList. The
 * viewPage methods use the same arithmetic but return a subList view backed by the original list,
 * so changes to that list show through. The list is held as given and never modified.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties("dtoCollection")))
public class Paginator<T> {

    private final List<T> dtoCollection;

    public static <T> Paginator<T> forAll(List<T> dtoCollection) {
        return new Paginator<>(dtoCollection);
    }

    public CountedResult<T> page(Integer page, Integer pageSize, int defaultPageSize) {
        // A null pageSize falls back to defaultPageSize.
        return page(page, pageSize != null ? pageSize : defaultPageSize);
    }

    public CountedResult<T> page(Integer page, int pageSize) {
        Integer offset = null;
        if (page != null) {
            // Page 2 with pageSize 10 gives offset 20. A null page leaves offset null, so the page
            // starts at the first item.
            offset = page * pageSize;
        }
        return pageByOffset(offset, pageSize);
    }

    public CountedResult<T> pageByOffset(Integer offset, Integer pageSize) {
        int count = dtoCollection.size();
        Stream<? extends T> stream = dtoCollection.stream();
        // A null or negative offset or pageSize is ignored, so pageByOffset(null, null) returns
        // every item.
        if (offset != null && offset >= 0) {
            stream = stream.skip(offset);
        }
        if (pageSize != null && pageSize >= 0) {
            stream = stream.limit(pageSize);
        }

        LinkedList<T> page = stream.collect(Collectors.toCollection(LinkedList::new));

        // The count is the size of the whole list, not the size of the page.
        return new CountedResult<T>(count, page);
    }

    public CountedResult<T> viewPage(Integer page, Integer pageSize, int defaultPageSize) {
        return viewPage(page, pageSize != null ? pageSize : defaultPageSize);
    }

    public CountedResult<T> viewPage(Integer page, int pageSize) {
        Integer offset = null;
        if (page != null) {
            offset = page * pageSize;
        }
        return viewPageByOffset(offset, pageSize);
    }

    public CountedResult<T> viewPageByOffset(Integer offset, Integer pageSize) {
        int count = dtoCollection.size();
        if (offset == null) {
            offset = 0;
        }
        if (pageSize == null) {
            // A missing pageSize means "to the end of the list".
            pageSize = count;
        }

        // Both bounds are clamped into 0..count so subList never throws: with count 30, offset 25
        // and pageSize 10, start is 25 and end is min(35, 30) = 30. A negative pageSize clamps end
        // to start and gives an empty page.
        int startIndex = toCollectionRange(0, offset, count);
        int endIndex = toCollectionRange(startIndex, startIndex + pageSize, count);

        List<T> page = dtoCollection.subList(startIndex, endIndex);

        return new CountedResult<T>(count, page);
    }

    // Clamps value into min..max.
    private int toCollectionRange(int min, int value, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
