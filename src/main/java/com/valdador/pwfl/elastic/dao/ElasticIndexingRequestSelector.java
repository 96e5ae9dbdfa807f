/*
 * Abstracts the dialect-specific SQL that selects a page of pending indexing requests, lowest
 * priority value first, and row-locks them while skipping rows other transactions already hold.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public interface ElasticIndexingRequestSelector {

    List<ElasticIndexingRequest> findAndLockStandardRequestsWithSkipLocked(Session session, int pageSize);

    List<ElasticIndexingRequest> findAndLockAbandonedRequestsWithSkipLocked(Session session, int pageSize, Date olderThanDate);

}
