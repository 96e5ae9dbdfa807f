package com.valdador.pwfl.util;

import com.valdador.pwfl.search.SortDirection;

import java.util.Comparator;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Orders objects by one of their properties, named as the lists' columns name it; nulls last.
 */
public final class DtoComparator {

    private DtoComparator() {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Comparator<T> of(Class<T> type, String property, SortDirection direction) {
        Comparator<Comparable> values = direction == SortDirection.DESC ? Comparator.reverseOrder() : Comparator.naturalOrder();
        return Comparator.comparing(object -> (Comparable) new BeanWrapperImpl(object).getPropertyValue(property),
                Comparator.nullsLast(values));
    }
}
