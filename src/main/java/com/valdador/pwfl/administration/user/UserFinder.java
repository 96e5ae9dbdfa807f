/*
 * The query contract for users, on top of BaseFinder. Its one implemented method, findByEmail,
 * goes through the paged criteria search and asks for active users only.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds users by login, structure, role and group.
 */
public interface UserFinder extends BaseFinder<User, Long> {

    User findByUserName(String userName, String... joins);

    User findByUserName(String userName, boolean onlyActive, String... joins);

    List<User> findByRoleId(Long roleId);

    List<User> findByOUs(List<String> ouSymbols);

    List<User> findByOU(String ouSymbol);

    List<User> findByGroups(List<String> groups);

    List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive);

    long countAll();

    List<String> findUserNamesByGroups(List<String> groups);

    /**
     * The active user with this e-mail address (the first one, where several have it).
     */
    @Transactional(readOnly = true)
    default Optional<User> findByEmail(String email) {
        // Exact equality on the email property of User.
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class).add(Restrictions.eq("email", email));
        // No paging limits, active users only. No order is set, so which match comes first depends
        // on the query result; with no match the Optional is empty.
        return findByCriteria(criteria, null, null, true).stream().findFirst();
    }
}
