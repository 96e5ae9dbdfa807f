package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public class ElasticIndexingRequestSelectorOracle implements ElasticIndexingRequestSelector {

    /**
     * The for update skip locked clause locks the returned rows and leaves out rows another
     * transaction holds, so concurrent workers get separate pages.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockStandardRequestsWithSkipLocked(final Session session, final int pageSize) {
        // The inner select applies the filters, and the outer level caps the page at pageSize and
        // takes the row locks.
        return session.createSQLQuery(
                "select * from (" +
                        "select this_.ID, this_.ACTIVITYID, this_.ADDEDAT, this_.INDEXEDAT, this_.MARKEDASERROR, this_.PROCESSID, this_.TODELETE, " +
                        "this_.VISIBLETOQUEUE, this_.PRIORITY from pm_elastic_indexing_req this_ " +
                        "where this_.INDEXEDAT is null and this_.VISIBLETOQUEUE = :visibleToQueue and this_.MARKEDASERROR = :markedAsError) req " +
                        "where rownum <= :pageSize order by req.PRIORITY asc for update skip locked")
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", true)
                .setParameter("markedAsError", false)
                .setParameter("pageSize", pageSize)
                .list();
    }

    /**
     * Same shape as the standard query, but selects rows hidden from the queue whose ADDEDAT is at
     * or before olderThanDate.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockAbandonedRequestsWithSkipLocked(final Session session, final int pageSize, final Date olderThanDate) {
        return session.createSQLQuery(
                "select * from " +
                        "(select this_.ID, this_.ACTIVITYID, this_.ADDEDAT, this_.INDEXEDAT, this_.MARKEDASERROR, this_.PROCESSID, this_.TODELETE, " +
                        "this_.VISIBLETOQUEUE, this_.PRIORITY from pm_elastic_indexing_req this_ " +
                        "where this_.INDEXEDAT is null and this_.VISIBLETOQUEUE = :visibleToQueue and this_.MARKEDASERROR =" +
                        " :markedAsError and this_.ADDEDAT <= :addedAt) req " +
                        "where rownum <= :pageSize order by req.PRIORITY asc for update skip locked")
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", false)
                .setParameter("markedAsError", false)
                .setParameter("addedAt", olderThanDate)
                .setParameter("pageSize", pageSize)
                .list();
    }
}
