/*
 * Hibernate queries over users' settings. Each of them starts from one criteria that joins the
 * setting to its user and matches the login.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserDataDaoImpl extends HibernateEditableDao<UserData, Long> implements UserDataDao {

    /**
     * Each call builds a fresh criteria, so the name condition added in get(userName, settingName)
     * stays out of other queries.
     */
    private DetachedCriteria ofUser(String userName) {
        return DetachedCriteria.forClass(UserData.class).createAlias("user", "user")
                .add(Restrictions.eq("user.userName", userName));
    }

    @Override
    public List<UserData> get(String userName) {
        return findByCriteria(ofUser(userName));
    }

    @Override
    public UserData get(String userName, String settingName) {
        return findOne(ofUser(userName).add(Restrictions.eq("fieldName", settingName)));
    }

    /**
     * Loads all of the user's settings and deletes them one by one through the inherited delete. A
     * user with none deletes nothing.
     */
    @Override
    public void delete(String userName) {
        get(userName).forEach(this::delete);
    }
}
