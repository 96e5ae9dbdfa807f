/*
 * Returns the link indexes of one link, sorted ascending by their order property, using a single
 * criteria query on the inherited editable DAO.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("linkIndexDao")
public class LinkIndexDaoImpl extends HibernateEditableDao<LinkIndex, Long> implements LinkIndexDao {

    @Override
    public List<LinkIndex> findByLinkId(Long linkId) {
        DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
        dc.add(Restrictions.eq("link.id", linkId));
        dc.addOrder(Order.asc("order"));
        return findByCriteria(dc);
    }
}
