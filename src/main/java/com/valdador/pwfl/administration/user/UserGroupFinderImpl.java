/*
 * A transactional Spring component that finds groups through the injected UserGroupDao. A lookup
 * by name becomes a single-property lookup on that DAO.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.BaseFinderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserGroupFinderImpl extends BaseFinderImpl<UserGroup, Long, UserGroupDao> implements UserGroupFinder {

    /**
     * Setter injection fills the dao field inherited from BaseFinderImpl.
     */
    @Autowired
    public void setDao(UserGroupDao dao) {
        this.dao = dao;
    }

    @Override
    public UserGroup findByName(String name) {
        // The name property is the one mapped to the unique groupid column.
        return findOneByProperty("name", name);
    }

    @Override
    public UserGroup findOneByProperty(String property, Object value) {
        return dao.findOneByProperty(property, value);
    }
}
