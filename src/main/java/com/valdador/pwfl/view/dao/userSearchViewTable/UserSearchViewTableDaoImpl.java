/*
 * Checks whether a view name is already taken, using a Hibernate criteria query on
 * UserSearchViewTable rows run through the base DAO's findByCriteria.
 */
package com.valdador.pwfl.view.dao.userSearchViewTable;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserSearchViewTableDaoImpl extends HibernateEditableDao<UserSearchViewTable, Long> implements UserSearchViewTableDao {

    @Override
    public boolean existsUserSearchViewWithSameName(String name, Long id) {
        // A name of " Sales " is compared as "Sales". A null name throws a NullPointerException
        // here.
        DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class).add(Restrictions.eq("viewName", name.trim()));
        // Excluding the row's own id lets an edited view keep its current name.
        if (id != null) {
            dc.add(Restrictions.ne("id", id));
        }
        return !findByCriteria(dc).isEmpty();
    }
}
