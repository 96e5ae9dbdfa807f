/*
 * Hibernate reads of avatars that join each avatar to its user, so an avatar can be found by login
 * and size.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserAvatarDaoImpl extends HibernateEditableDao<UserAvatar, Long> implements UserAvatarDao {

    @Override
    public Optional<UserAvatar> findByUserName(String userName, boolean mini) {
        // The user alias makes user.userName usable in the restriction. The mini condition picks
        // the full or the mini row, and ofNullable turns a null from findOne into an empty
        // Optional.
        return Optional.ofNullable(findOne(DetachedCriteria.forClass(UserAvatar.class).createAlias("user", "user")
                .add(Restrictions.eq("user.userName", userName)).add(Restrictions.eq("mini", mini))));
    }
}
