/*
 * Tests the process and activity repositories against a search server started on this machine. The
 * order of the setup in start() matters: the server is started, a temporary home is written with
 * config/elastic.properties holding its port, and plusworkflow.home is set, all before the context
 * is built. ElasticConfig then reads that file to build the clients. The tests write through the
 * repositories and the activity sync service, and check the results with the raw
 * ElasticsearchClient bean. The context, the repository and the client are static and shared by
 * all tests, so each test uses its own process ids. stop() closes the context, stops the server
 * and clears the home property.
 */
package com.valdador.pwfl.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingServiceImpl;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import standin.elasticsearch.ElasticsearchStandIn;

/**
 * The process and activity repositories as the program joins them: ElasticConfig builds the clients
 * from config/elastic.properties of the home directory (the ELASTIC feature on), which points them
 * at the search server stand-in on this machine.
 */
class IndexingRepositoryTest {

    /**
     * Port 0 lets the server pick a free port; getPort() later gives the real one for the
     * properties file.
     */
    private static final ElasticsearchStandIn server = new ElasticsearchStandIn(0);
    private static AnnotationConfigApplicationContext context;
    private static ProcessIndexingRepository processes;
    private static ElasticsearchClient client;

    @Configuration
    @Import({ ElasticConfig.class, ElasticClient.class, ProcessIndexingRepository.class, ActivityIndexingRepository.class, ActivitySyncIndexingServiceImpl.class,
            SpringContext.class })
    static class Context {

        // Feature switches with ELASTIC on; the javadoc makes this a condition for ElasticConfig
        // to build the clients.
        @Bean
        Experimental experimental() {
            Properties features = new Properties();
            features.setProperty(ExperimentalFeature.ELASTIC.getKey(), "true");
            return new Experimental(features);
        }

        /** The parameters' defaults, as the parameter service gives them where none is stored. */
        @Bean
        SystemPropertiesBean systemPropertiesBean() {
            // Dynamic proxy: equals compares identity, hashCode is 0 and toString is fixed text,
            // so Spring can handle the bean. Any other call casts its first argument to
            // DefinedSystemParameter and returns that parameter's default value.
            return (SystemPropertiesBean) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SystemPropertiesBean.class },
                    (proxy, method, args) -> method.getDeclaringClass() == Object.class
                            ? (method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "parameter defaults")
                            : ((DefinedSystemParameter) args[0]).getDefaultValue());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server.start();
        Path home = Files.createTempDirectory("indexing-home");
        Files.createDirectories(home.resolve("config"));
        // Two lines, hostname=localhost and port=<server port>, which is what ElasticConfig reads.
        Files.writeString(home.resolve("config/elastic.properties"), "hostname=localhost\nport=" + server.getPort() + "\n");
        // Set before the context is created, because the clients are built while the context
        // starts.
        System.setProperty("plusworkflow.home", home.toString());
        context = new AnnotationConfigApplicationContext(Context.class);
        processes = context.getBean(ProcessIndexingRepository.class);
        client = context.getBean(ElasticsearchClient.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop();
        // Cleared so later tests in the same JVM do not resolve the deleted temporary home.
        System.clearProperty("plusworkflow.home");
    }

    /**
     * Every process here has package "pkg", definition "invoice" and version 1. The assertions
     * show these all land in the index process_pkg_invoice, so different ids share one index.
     */
    private static ProcessModel process(String id) {
        ProcessDetails details = ProcessDetails.builder().processId(id).packageId("pkg").processDefId("invoice").version(1L).build();
        return ProcessModel.builder().indexingId("run").processDetails(details)
                .headerVariables(Collections.emptyMap()).variableSetVariables(Collections.emptyList()).build();
    }

    /**
     * Term query on processDetails.processId that returns the total hit count, so a process
     * indexed once counts 1.
     */
    private static long count(String processId) throws Exception {
        return client.search(s -> s.index("process_pkg_invoice").query(q -> q.term(t -> t.field("processDetails.processId").value(processId))),
                Map.class).hits().total().value();
    }

    @Test
    void indexesProcessesAndDeletesThemByProcessId() throws Exception {
        processes.index(List.of(process("p-1"), process("p-2")), true);
        assertEquals(1, count("p-1"));
        // The stored document's source carries no customMapping key.
        assertFalse(client.search(s -> s.index("process_pkg_invoice"), Map.class).hits().hits().get(0).source().containsKey("customMapping"));

        // Only p-1 is deleted; the next assertions show p-2 stays in the same index.
        processes.deleteByProcessIds(List.of("p-1"));

        assertEquals(0, count("p-1"));
        assertEquals(1, count("p-2"));
        // deleteIndexes returns true, and the index no longer exists on the server.
        assertTrue(processes.deleteIndexes());
        assertFalse(client.indices().exists(e -> e.index("process_pkg_invoice")).value());
    }

    @Test
    void settingsReachEveryIndexAndTheCluster() throws Exception {
        processes.index(List.of(process("p-3")), true);

        // Max result window 50000 is written to every process index, and the settings read back as
        // the string "50000". The cluster setting is stored as a persistent setting and read back
        // through the repository.
        processes.updateMaxResultWindowForAllIndexes(50000L);
        processes.updateClusterPersistentSettings(ImmutableMap.of("search.max_open_scroll_context", JsonData.of(10000L)));

        assertEquals("50000", client.indices().getSettings(g -> g.index("process_*")).result()
                .get("process_pkg_invoice").settings().index().maxResultWindow().toString());
        assertEquals(10000L, processes.getClusterPersistentSetting("search.max_open_scroll_context").to(Long.class));
        // A persistent cluster setting that was never set is returned as null.
        assertEquals(null, processes.getClusterPersistentSetting("cluster.max_shards_per_node"));
    }

    @Test
    void deletesTheDocumentsOfTheActivitiesGiven() throws Exception {
        ActivityIndexingRepository activities = context.getBean(ActivityIndexingRepository.class);
        // Two activities a-1 and a-2 of one process p-5, built with the same process details as
        // the process helper.
        List<ActivityModel> models = List.of("a-1", "a-2").stream().map(id -> ActivityModel.builder().indexingId("run")
                .processDetails(process("p-5").getProcessDetails())
                .activityDetails(ActivityDetails.builder().activityId(id).activityDefId("approve").version(1L).build())
                .headerVariables(Collections.emptyMap()).variableSetVariables(Collections.emptyList()).build()).toList();
        activities.index(models, true);

        // The map links a process id to the activities to delete; only a-1 of p-5 is given.
        context.getBean(ActivitySyncIndexingService.class).deleteActivities(Map.of("p-5", List.of("a-1")));

        // The single remaining hit has id a-2, so the activity id is used as the document id.
        assertEquals(List.of("a-2"), client.search(s -> s.index("activity_*"), Map.class).hits().hits().stream().map(hit -> hit.id()).toList());
    }

    /** With the flag down (a server that did not answer) no request is sent. */
    @Test
    void deletionFailsAtOnceWhileElasticIsDown() throws Exception {
        ElasticConfig config = context.getBean(ElasticConfig.class);
        try {
            // The flag is set on the shared ElasticConfig bean. The finally block turns it back on
            // so the other tests still reach the server.
            config.setElasticWorks(false);
            assertThrows(ElasticConnectionException.class, () -> processes.deleteByProcessIds(List.of("p-9")));
        } finally {
            config.setElasticWorks(true);
        }
    }
}
