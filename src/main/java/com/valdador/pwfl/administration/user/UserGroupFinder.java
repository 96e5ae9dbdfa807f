package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.BaseFinder;

/**
 * Finds groups of users.
 */
public interface UserGroupFinder extends BaseFinder<UserGroup, Long> {

    /**
     * @return the group of this name, or null when none has it
     */
    UserGroup findByName(String name);

    UserGroup findOneByProperty(String property, Object value);
}
