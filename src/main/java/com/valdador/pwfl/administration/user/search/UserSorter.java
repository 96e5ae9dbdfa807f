package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

/**
 * Orders a list of users by one of their properties.
 */
public class UserSorter extends Sorter {

    public UserSorter(String property, SortDirection direction) {
        super(property, direction);
    }
}
