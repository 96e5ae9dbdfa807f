/*
 * Implements the selector for PostgreSQL with one flat query per method. Each query filters,
 * orders by ascending priority, limits to pageSize and then locks with for update skip locked. The
 * two methods differ only in the visibletoqueue value they bind and in the inclusive addedat
 * cutoff used for abandoned rows.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public class ElasticIndexingRequestSelectorPostgres implements ElasticIndexingRequestSelector {

    @Override
    public List<ElasticIndexingRequest> findAndLockStandardRequestsWithSkipLocked(Session session, int pageSize) {
        // for update of this_ names the aliased table as the one to lock, and skip locked leaves
        // out rows another transaction holds, so concurrent workers draw different rows. The locks
        // last until the surrounding transaction commits or rolls back.
        return session
                .createSQLQuery("select this_.id, " +
                        "this_.activityid, " +
                        "this_.addedat, " +
                        "this_.indexedat, " +
                        "this_.markedaserror, " +
                        "this_.processid, " +
                        "this_.todelete, " +
                        "this_.visibletoqueue, " +
                        "this_.priority from pm_elastic_indexing_req this_ " +
                                "where this_.indexedat is null and this_.visibletoqueue = :visibleToQueue and this_.markedaserror = :markedAsError " +
                                "order by this_.priority asc limit :pageSize for update of this_ skip locked"
                )
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", true)
                .setParameter("markedAsError", false)
                .setParameter("pageSize", pageSize)
                .list();
    }

    @Override
    public List<ElasticIndexingRequest> findAndLockAbandonedRequestsWithSkipLocked(Session session, int pageSize, Date olderThanDate) {
        // Abandoned means visibletoqueue false and addedat at or before olderThanDate. For
        // example, with a cutoff of 12:00 a row added at 12:00 is included and one added at 12:01
        // is not; indexedat must still be null and the error flag clear.
        return session
                .createSQLQuery("select this_.id, " +
                        "this_.activityid, " +
                        "this_.addedat, " +
                        "this_.indexedat, " +
                        "this_.markedaserror, " +
                        "this_.processid, " +
                        "this_.todelete, " +
                        "this_.visibletoqueue, " +
                        "this_.priority from pm_elastic_indexing_req this_" +
                        " where this_.indexedat is null and this_.visibletoqueue = :visibleToQueue and this_.markedaserror = :markedAsError" +
                        " and this_.addedat <= :addedAt order by this_.priority asc limit :pageSize for update of this_ skip locked"
                )
                .addEntity(ElasticIndexingRequest.class)
                .setParameter("visibleToQueue", false)
                .setParameter("markedAsError", false)
                .setParameter("addedAt", olderThanDate)
                .setParameter("pageSize", pageSize)
                .list();
    }
}
