/*
 * Declares the queue operations over indexing requests: locked paging of standard and abandoned
 * requests, a count of pending work, bulk deletes and an error-flag reset.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.support.EditableDao;

import java.util.Date;
import java.util.List;

public interface ElasticIndexingQueueDao extends EditableDao<ElasticIndexingRequest, Long> {

    /**
     * Both paging methods go through this selector, so it must be set before either is called.
     */
    void setSelector(final ElasticIndexingRequestSelector selector);

    List<ElasticIndexingRequest> getNextStandardIndexingRequestsPageWithLock(final int pageSize);

    List<ElasticIndexingRequest> getNextAbandonedIndexingRequestsPageWithLock(final int pageSize, final Date olderThanDate);

    long countRemainingStandardIndexingRequests();

    void deleteAllIndexingRequests();

    void deleteAlreadyIndexedEntries(final Date beforeDate);

    void cleanUpErrorFlagOnAllElasticRequests();

}
