/*
 * Process and activity indexing service tests. The context is assembled by registering
 * configuration and service classes, then three hand-made beans: Experimental with ELASTIC on, and
 * two proxies. The SystemPropertiesBean proxy answers ELASTIC_ENABLED from the static
 * elasticEnabled field and returns each other parameter's default. The ProcessSyncIndexingService
 * proxy records its first argument in synced. The registered beans must be added before refresh().
 * Because the first proxy reads elasticEnabled on every call, the tests switch the server on and
 * off between service calls without rebuilding the context. What went to the queue is read back
 * with queued() through the queue DAO.
 */
package com.valdador.pwfl.indexer.workflow.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDaoImpl;
import com.valdador.pwfl.elastic.service.ElasticQueueServiceImpl;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.workflow.activity.service.impl.ActivityIndexingServiceImpl;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.indexer.workflow.process.service.impl.ProcessIndexingServiceImpl;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The process service's indexing: with the search server switched off in the system parameters a
 * process goes to the indexing queue, with it on straight to the server; deletions always go to
 * the server; nothing happens while the ELASTIC feature is off.
 */
class ProcessIndexingServiceTest {

    private static AnnotationConfigApplicationContext context;
    /**
     * Read by the SystemPropertiesBean proxy on each ELASTIC_ENABLED lookup, so setting it changes
     * the next service call.
     */
    private static boolean elasticEnabled;
    /** What reached the search server right away (its sync service is not built yet). */
    private static final List<String> synced = new ArrayList<>();

    /**
     * Builds a JDK proxy of the interface. Object methods are answered locally (identity equals,
     * hashCode 0, the simple type name as toString); every other call hands its arguments to call.
     */
    private static <T> T proxy(Class<T> type, java.util.function.Function<Object[], Object> call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? (method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? 0 : type.getSimpleName()) : call.apply(args)));
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(ArchiveTestContext.class, SpringContext.class, TransactionWrapper.class, ElasticIndexingQueueDaoImpl.class,
                ElasticQueueServiceImpl.class, ProcessIndexingServiceImpl.class, ActivityIndexingServiceImpl.class);
        Properties features = new Properties();
        features.setProperty(ExperimentalFeature.ELASTIC.getKey(), "true");
        context.registerBean(Experimental.class, () -> new Experimental(features));
        context.registerBean(SystemPropertiesBean.class, () -> proxy(SystemPropertiesBean.class,
                args -> args[0] == DefinedSystemParameter.ELASTIC_ENABLED ? elasticEnabled : ((DefinedSystemParameter) args[0]).getDefaultValue()));
        // String.valueOf of the first argument: a single id gives the id itself, and a list of one
        // id gives "[id]".
        context.registerBean(ProcessSyncIndexingService.class, () -> proxy(ProcessSyncIndexingService.class, args -> {
            synced.add(String.valueOf(args[0]));
            return null;
        }));
        // Refresh comes after every register call, since beans cannot be added to a started
        // context this way.
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Reads the queued requests of one process by its processId, inside a Hibernate transaction.
     */
    private static List<ElasticIndexingRequest> queued(String processId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> context.getBean(ElasticIndexingQueueDao.class).findByCriteria(
                DetachedCriteria.forClass(ElasticIndexingRequest.class).add(Restrictions.eq("processId", processId))));
    }

    @Test
    void aProcessIsQueuedWhileTheServerIsSwitchedOff() {
        ProcessIndexingService service = context.getBean(ProcessIndexingService.class);
        String offline = "p-" + UUID.randomUUID();
        String online = "p-" + UUID.randomUUID();
        String gone = "p-" + UUID.randomUUID();

        elasticEnabled = false;
        // With the server switched off this process should be queued, not sent.
        service.indexSync(offline, false);
        // The deletion is made while the server is switched off, yet it still reaches the sync
        // service and is recorded as "[gone]".
        service.deleteWithActivitiesSync(List.of(gone));
        elasticEnabled = true;
        service.indexSync(online, false);

        assertTrue(queued(offline).get(0).isVisibleToQueue());
        assertTrue(queued(online).isEmpty());
        // The last two entries are the deletion's list, then the online process. The offline
        // process is absent, since it went to the queue.
        assertEquals(List.of("[" + gone + "]", online), synced.subList(synced.size() - 2, synced.size()));
    }

    /** The activities go to the queue, as their converter is not built yet. */
    @Test
    void theActivitiesOfAProcessAreQueued() {
        String processId = "p-" + UUID.randomUUID();
        // One process mapped to two activity ids.
        context.getBean(ActivityIndexingService.class).indexSync(Map.of(processId, List.of("a1", "a2")), false);

        // Sorted before comparing, because the order of the queue rows read back is not fixed.
        assertEquals(List.of("a1", "a2"), queued(processId).stream().map(ElasticIndexingRequest::getActivityId).sorted().toList());
    }

    @Test
    void nothingIsIndexedWithoutTheElasticFeature() {
        String processId = "p-" + UUID.randomUUID();
        // Turns the feature off on the shared Experimental bean; the finally block turns it on
        // again for the other tests.
        context.getBean(Experimental.class).setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), false);
        try {
            elasticEnabled = false;
            // With the server switched off this call would otherwise queue the process, so an
            // empty queue shows the feature switch stopped it.
            context.getBean(ProcessIndexingService.class).indexSync(List.of(processId), false);
            assertTrue(queued(processId).isEmpty());
        } finally {
            context.getBean(Experimental.class).setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), true);
        }
    }
}
