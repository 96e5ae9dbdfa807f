/*
 * Loads the link connections that belong to one document class index through a Hibernate criteria
 * query, eagerly fetching any association paths the caller names.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("linkConnectionDao")
public class LinkConnectionDaoImpl extends HibernateEditableDao<LinkConnection, Long> implements LinkConnectionDao {

    @Override
    public List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
        dc.add(Restrictions.eq("documentClassIndex.id", docClassIndexId));
        // Each named path is join-fetched in the same query; with no names given, the mapping
        // defaults apply.
        for (String join : joins)
            dc.setFetchMode(join, FetchMode.JOIN);
        return findByCriteria(dc);
    }

}
