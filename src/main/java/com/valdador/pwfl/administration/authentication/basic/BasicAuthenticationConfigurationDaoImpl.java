/*
 * Hibernate DAO for basic authentication configurations keyed by String. It adds one sorted
 * listing on top of the inherited editable operations.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

@Repository
public class BasicAuthenticationConfigurationDaoImpl
        extends HibernateEditableDao<BasicAuthenticationConfiguration, String>
        implements BasicAuthenticationConfigurationDao {

    /**
     * Sorts on the single property named by the sorter. Any direction other than ASC, including
     * null, gives descending order, and the sorter itself must be non-null.
     */
    @Override
    public List<BasicAuthenticationConfiguration> getAll(Sorter sorter) {
        DetachedCriteria dc = DetachedCriteria.forClass(BasicAuthenticationConfiguration.class);
        if (sorter.getDirection() == SortDirection.ASC) {
            dc.addOrder(Order.asc(sorter.getProperty()));
        } else {
            dc.addOrder(Order.desc(sorter.getProperty()));
        }
        return findByCriteria(dc);
    }
}
