/*
 * Hibernate implementation of the lightweight document queries. The per-user paged query counts
 * first, then adds ordering and loads one page from the same criteria. The shared-documents query
 * runs a separate HQL count and a matching constructor-expression query, both joining document
 * shares and excluding NOT_SHARED. Results come back as CountedResult holding the page plus the
 * full total.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.entity.share.state.XpdlShareState;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class XpdlDocumentLiteDaoImpl extends HibernateEditableDao<XpdlDocumentLite, Long> implements XpdlDocumentLiteDao {

    @Override
    public CountedResult<XpdlDocumentLite> getXpdlDocumentLiteForUser(Integer start, Integer limit, String orderBy, SortDirection orderDirection, String userId) {
        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentLite.class);
        criteria.add(Restrictions.eq("userId", userId));
        // The total is taken before ordering and paging, so it covers every record of the user,
        // not just the page.
        long total = countByCriteria(criteria);
        if (orderBy != null) {
            if (orderDirection == SortDirection.ASC) {
                criteria.addOrder(Order.asc(orderBy));
            } else {
                criteria.addOrder(Order.desc(orderBy));
            }
        }
        // The same criteria object was used for counting, so this resets it to return whole
        // entities.
        criteria.setProjection(null);
        List<XpdlDocumentLite> list = findByCriteria(criteria, start, limit);
        CountedResult<XpdlDocumentLite> result = new CountedResult<>();
        result.setData(list);
        result.setTotal(total);
        return result;
    }

    @Override
    public CountedResult<XpdlDocumentLiteView> getAllXpdlDocumentsLite(Integer start, Integer limit) {
        // The join yields one row per share; counting distinct ids counts a document with three
        // non-NOT_SHARED shares once.
        Long total = getSession().createQuery("select count(distinct x.id) from XpdlDocumentLite x join x.documentShares ds where ds.state != :state", Long.class)
                .setParameter("state", XpdlShareState.NOT_SHARED)
                .uniqueResult();

        String viewClass = XpdlDocumentLiteView.class.getName();
        // distinct collapses the same repeated rows so the page matches the count; the view class
        // name is spliced in as an HQL constructor expression.
        Query<XpdlDocumentLiteView> query = getSession().createQuery("select distinct new " + viewClass + "(x.id, x.userId, x.processName) from XpdlDocumentLite x join x.documentShares ds where ds.state != :state",
                XpdlDocumentLiteView.class).setParameter("state", XpdlShareState.NOT_SHARED);
        // A null start or limit leaves that bound unset, so both null returns every matching row.
        if (start != null)
            query.setFirstResult(start);
        if (limit != null)
            query.setMaxResults(limit);
        return new CountedResult<>(total, query.list());
    }

    @Override
    public List<XpdlDocumentLite> getAllXpdlDocumentsLiteForUser(String userName) {
        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentLite.class);
        // The given user name is compared against the userId property.
        criteria.add(Restrictions.eq("userId", userName));
        return findByCriteria(criteria);
    }
}
