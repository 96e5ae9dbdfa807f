/*
 * Hibernate repository for gadgets that relies entirely on the inherited implementation and
 * declares no members.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GadgetDaoImpl extends HibernateEditableDao<DashboardGadget, Long> implements GadgetDao {

}
