/*
 * Stores indexing requests through Hibernate and hands the database-specific locking reads to an
 * injected selector. Counts, deletes and error resets use portable HQL or criteria. setSelector
 * must run before either paging method, because both dereference the selector field with no null
 * check and would throw NullPointerException.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ElasticIndexingQueueDaoImpl extends HibernateEditableDao<ElasticIndexingRequest, Long> implements ElasticIndexingQueueDao {

    private ElasticIndexingRequestSelector selector;

    @Override
    public void setSelector(final ElasticIndexingRequestSelector selector) {
        this.selector = selector;
    }

    @Override
    public List<ElasticIndexingRequest> getNextStandardIndexingRequestsPageWithLock(final int pageSize) {
        return selector.findAndLockStandardRequestsWithSkipLocked(getSession(), pageSize);
    }

    @Override
    public List<ElasticIndexingRequest> getNextAbandonedIndexingRequestsPageWithLock(int pageSize, Date olderThanDate) {
        return selector.findAndLockAbandonedRequestsWithSkipLocked(getSession(), pageSize, olderThanDate);
    }

    @Override
    public long countRemainingStandardIndexingRequests() {
        // Uses the same three filters as the standard selection but takes no locks, so the count
        // includes rows that other workers currently hold.
        final DetachedCriteria criteria = DetachedCriteria.forClass(ElasticIndexingRequest.class);
        criteria.add(Restrictions.isNull("indexedAt"));
        criteria.add(Restrictions.eq("visibleToQueue", true));
        criteria.add(Restrictions.eq("markedAsError", false));
        return countByCriteria(criteria);
    }

    @Override
    public void deleteAllIndexingRequests() {
        // A bulk HQL delete runs directly in the database and does not evict instances already
        // loaded into this session.
        getSession()
                .createQuery("delete from ElasticIndexingRequest")
                .executeUpdate();
    }

    @Override
    public void deleteAlreadyIndexedEntries(final Date beforeDate) {
        // A null indexedAt never satisfies the comparison, so pending requests are kept; the
        // cutoff is inclusive.
        getSession()
                .createQuery("delete from ElasticIndexingRequest where indexedAt <= :beforeDate")
                .setParameter("beforeDate", beforeDate)
                .executeUpdate();
    }

    @Override
    public void cleanUpErrorFlagOnAllElasticRequests() {
        // Clearing the flag makes failed rows eligible again for both paging selections and for
        // the remaining count.
        getSession()
                .createQuery("update ElasticIndexingRequest set markedAsError = :newMarkedAsError where markedAsError = :oldMarkedAsError")
                .setParameter("newMarkedAsError", false)
                .setParameter("oldMarkedAsError", true)
                .executeUpdate();
    }
}
