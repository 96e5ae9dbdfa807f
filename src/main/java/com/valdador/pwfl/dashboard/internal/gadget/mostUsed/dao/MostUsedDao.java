/*
 * Data access for most-used entries, adding a delete of every row and access to the session
 * factory.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.support.EditableDao;

import org.hibernate.SessionFactory;

public interface MostUsedDao extends EditableDao<MostUsed, Long> {
    void deleteAll();
    SessionFactory getSessionFactory();
}
