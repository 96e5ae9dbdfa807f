/*
 * Implements the selector for Oracle. Oracle assigns rownum before it applies order by at the same
 * query level, so the filter and priority ordering sit in the innermost select and the rownum cut
 * sits one level above it. The outer select then reloads full rows by id, orders them again by
 * priority and locks them with for update skip locked. The two methods differ only in the
 * visibletoqueue value and the inclusive addedat cutoff.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public class ElasticIndexingRequestSelectorOracle implements ElasticIndexingRequestSelector {

    /**
     * The page is cut before any lock is taken, so ids already locked by another worker are
     * dropped without replacement. For example, with pageSize 10 and 3 of the top 10 rows locked
     * elsewhere, only 7 rows come back even if more eligible rows exist.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockStandardRequestsWithSkipLocked(final Session session, final int pageSize) {
        // The inner select applies the filters and the priority order and caps the page at pageSize,
        // and the outer level takes the row locks.
        return session.createSQLQuery(
                "select this_.ID, this_.ACTIVITYID, this_.ADDEDAT, this_.INDEXEDAT, this_.MARKEDASERROR, this_.PROCESSID, this_.TODELETE, " +
                        "this_.VISIBLETOQUEUE, this_.PRIORITY from pm_elastic_indexing_req this_ where this_.ID in (" +
                        "select req.ID from (select sel_.ID from pm_elastic_indexing_req sel_ " +
                        "where sel_.INDEXEDAT is null and sel_.VISIBLETOQUEUE = :visibleToQueue and sel_.MARKEDASERROR = :markedAsError " +
                        "order by sel_.PRIORITY asc) req where rownum <= :pageSize) " +
                        "order by this_.PRIORITY asc for update skip locked")
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", true)
                .setParameter("markedAsError", false)
                .setParameter("pageSize", pageSize)
                .list();
    }

    /**
     * Uses the same three-level shape as the standard query, with visibletoqueue false and an
     * inclusive addedat cutoff added to the innermost filter, so the page is drawn only from rows
     * added at or before olderThanDate.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockAbandonedRequestsWithSkipLocked(final Session session, final int pageSize, final Date olderThanDate) {
        return session.createSQLQuery(
                "select this_.ID, this_.ACTIVITYID, this_.ADDEDAT, this_.INDEXEDAT, this_.MARKEDASERROR, this_.PROCESSID, this_.TODELETE, " +
                        "this_.VISIBLETOQUEUE, this_.PRIORITY from pm_elastic_indexing_req this_ where this_.ID in (" +
                        "select req.ID from (select sel_.ID from pm_elastic_indexing_req sel_ " +
                        "where sel_.INDEXEDAT is null and sel_.VISIBLETOQUEUE = :visibleToQueue and sel_.MARKEDASERROR =" +
                        " :markedAsError and sel_.ADDEDAT <= :addedAt " +
                        "order by sel_.PRIORITY asc) req where rownum <= :pageSize) " +
                        "order by this_.PRIORITY asc for update skip locked")
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", false)
                .setParameter("markedAsError", false)
                .setParameter("addedAt", olderThanDate)
                .setParameter("pageSize", pageSize)
                .list();
    }
}
