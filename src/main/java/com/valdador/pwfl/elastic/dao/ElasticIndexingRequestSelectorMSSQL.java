/*
 * Implements the selector for SQL Server with native queries mapped onto the request entity. Both
 * methods share one column list, table hint and priority ordering. They differ in the
 * visibletoqueue value they bind and in the extra addedat cutoff for abandoned rows.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public class ElasticIndexingRequestSelectorMSSQL implements ElasticIndexingRequestSelector {

    /**
     * Picks rows that are still unindexed, visible to the queue and not flagged as errors, lowest
     * priority value first. top(:pageSize) caps the page, and updlock keeps the rows reserved
     * until the enclosing transaction ends.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockStandardRequestsWithSkipLocked(final Session session, final int pageSize) {
        // updlock/rowlock/readpast lets concurrent workers skip rows already locked by others
        return session.createSQLQuery(
        		"select top(:pageSize) this_.id, " +
        				"this_.activityid, " +
        				"this_.addedat, " +
        				"this_.indexedat, " +
        				"this_.markedaserror, " +
        				"this_.processid, " +
        				"this_.todelete, " +
        				"this_.visibletoqueue, " +
        				"this_.priority" +
        				" from pm_elastic_indexing_req this_ with (updlock, rowlock, readpast) where this_.indexedat is null and this_.visibletoqueue = :visibleToQueue and this_.markedaserror = :markedAsError order by this_.priority asc")
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", true)
                .setParameter("markedAsError", false)
                .setParameter("pageSize", pageSize)
                .list();
    }

    /**
     * Abandoned rows are those with visibletoqueue false and addedat at or before olderThanDate;
     * for example, a row added exactly at the cutoff is returned. The same hints apply, so
     * concurrent workers receive different rows.
     */
    @Override
    public List<ElasticIndexingRequest> findAndLockAbandonedRequestsWithSkipLocked(final Session session, final int pageSize, final Date olderThanDate) {
        return session.createSQLQuery(
                "select top(:pageSize) this_.id, " +
                        "this_.activityid, " +
                        "this_.addedat, " +
                        "this_.indexedat, " +
                        "this_.markedaserror, " +
                        "this_.processid, " +
                        "this_.todelete, " +
                        "this_.visibletoqueue, " +
                        "this_.priority" +
                        " from pm_elastic_indexing_req this_ with (updlock, rowlock, readpast) where this_.indexedat is null and this_.visibletoqueue = :visibleToQueue and this_.markedaserror = :markedAsError and this_.addedat <= :addedAt order by this_.priority asc"
        )
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", false)
                .setParameter("markedAsError", false)
                .setParameter("addedAt", olderThanDate)
                .setParameter("pageSize", pageSize)
                .list();
    }

}
