/*
 * Tests the indexing queue service through a context built from ArchiveTestContext, SpringContext,
 * TransactionWrapper, and the queue DAO and service. The helper request reads the single queue row
 * of a process id inside a Hibernate transaction and is called again after each step to see the
 * stored state. An indexing transaction hides its request from the queue while it is open. A
 * commit sets indexedAt, while closing without a commit makes the request visible to the queue.
 * Requests marked as errors have the mark cleared by rescheduling.
 */
package com.valdador.pwfl.elastic.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDaoImpl;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.UUID;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The indexing queue as the indexing services use it: requests of an indexing done right away are
 * marked done on commit and reach the queue when the indexing fails.
 */
class ElasticQueueServiceTest {

    /**
     * Shared by both tests; created once in start and closed in stop.
     */
    private static AnnotationConfigApplicationContext context;
    private static ElasticQueueService service;
    private static ElasticIndexingQueueDao dao;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SpringContext.class,
                TransactionWrapper.class, ElasticIndexingQueueDaoImpl.class, ElasticQueueServiceImpl.class);
        service = context.getBean(ElasticQueueService.class);
        dao = context.getBean(ElasticIndexingQueueDao.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Asserting exactly one row makes a missing or duplicated request fail here instead of at a
     * later check.
     */
    private static ElasticIndexingRequest request(String processId) {
        List<ElasticIndexingRequest> found = TransactionWrapper.get().doInHibernateTransaction(session -> dao.findByCriteria(
                DetachedCriteria.forClass(ElasticIndexingRequest.class).add(Restrictions.eq("processId", processId))));
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    void committedIndexingIsDoneAndFailedIndexingIsQueued() {
        // A random process id keeps the test apart from rows left in the database by other runs.
        String indexed = "p-" + UUID.randomUUID();
        try (IndexingTransaction tx = service.startIndexingProcess(indexed)) {
            assertFalse(request(indexed).isVisibleToQueue());
            tx.commit();
        }
        assertNotNull(request(indexed).getIndexedAt());
        assertFalse(request(indexed).isVisibleToQueue());

        String failed = "p-" + UUID.randomUUID();
        // This transaction is closed without commit, the case the queue must pick up.
        try (IndexingTransaction tx = service.startIndexingProcessDeletion(List.of(failed))) {
            assertFalse(request(failed).isVisibleToQueue());
        }
        assertTrue(request(failed).isVisibleToQueue());
        assertTrue(request(failed).isToDelete());
        assertNull(request(failed).getIndexedAt());
    }

    @Test
    void requestsMarkedAsErrorAreQueuedAgain() {
        String processId = "p-" + UUID.randomUUID();
        service.addProcessIndexingRequestToQueue(processId);
        ElasticIndexingRequest request = request(processId);
        assertTrue(request.isVisibleToQueue());
        // The flag is set on the loaded object and written back with dao.update inside a new
        // transaction.
        request.setMarkedAsError(true);
        TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> dao.update(request));

        // Rescheduling clears the error mark, which the fresh read on the next line confirms.
        service.rescheduleElasticRequestsMarkedAsError();
        assertFalse(request(processId).isMarkedAsError());
    }
}
