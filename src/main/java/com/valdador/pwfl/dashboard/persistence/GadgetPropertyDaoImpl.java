/*
 * Hibernate repository for gadget properties, registered as a Spring bean, with all behavior
 * inherited from the generic editable DAO.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GadgetPropertyDaoImpl extends HibernateEditableDao<DashboardGadgetProperty, Long>
    implements GadgetPropertyDao {

}
