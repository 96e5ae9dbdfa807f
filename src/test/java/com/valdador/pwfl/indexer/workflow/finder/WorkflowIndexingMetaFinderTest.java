package com.valdador.pwfl.indexer.workflow.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The full indexing counts the engine's activities past the last one indexed, by object id.
 */
class WorkflowIndexingMetaFinderTest {

    @Test
    void countsTheActivitiesPastTheOffset() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SpringContext.class,
                TransactionWrapper.class, WorkflowIndexingMetaFinder.class)) {
            long offset = ThreadLocalRandom.current().nextLong(1L << 60, 1L << 61);
            String process = "p-" + UUID.randomUUID();
            TransactionWrapper.get().doInHibernateTransaction(session -> {
                for (long objectId = offset; objectId <= offset + 3; objectId++) {
                    session.createSQLQuery("insert into activities (id, objectid, version, processid, activitydefinitionid) values (:id, :objectId, 0, :process, 'act')")
                            .setParameter("id", process + "-" + objectId).setParameter("objectId", objectId).setParameter("process", process).executeUpdate();
                }
            });

            WorkflowIndexingMetaFinder finder = context.getBean(WorkflowIndexingMetaFinder.class);
            assertEquals(3, finder.getActivitiesSize(offset, "objectid", "[test] "));
            assertEquals(0, finder.getActivitiesSize(offset + 3, "objectid", "[test] "));
        }
    }
}
