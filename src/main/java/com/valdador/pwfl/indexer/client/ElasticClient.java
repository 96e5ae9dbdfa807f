package com.valdador.pwfl.indexer.client;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.transport.TransportException;

import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingRequestEntityTooLargeException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The requests of the indexer to the search server, through the two clients of ElasticConfig. A
 * server that cannot be reached raises ElasticConnectionException, a request that it refuses
 * ElasticRequestException. The indexes known to exist are cached, so each is created (with its
 * documents' custom mappings) only before its first document.
 */
@Component
public class ElasticClient {

    private static final Logger log = LoggerFactory.getLogger(ElasticClient.class);

    @Autowired
    private ElasticsearchClient client;

    @Autowired
    private ElasticsearchAsyncClient asyncClient;

    private final Set<String> existingIndexes = ConcurrentHashMap.newKeySet();

    public boolean ping() {
        try {
            return client.ping().value();
        } catch (Exception e) {
            log.debug("Elastic does not answer", e);
            return false;
        }
    }

    public void cleanIndexExistenceCache() {
        existingIndexes.clear();
    }

    /**
     * Creates each index of the documents that the cache does not know yet, with the custom mapping
     * of its first document, then sends all documents in one bulk request; waitFor waits until they
     * can be found.
     */
    public BulkResponse index(List<ElasticDocumentModel> documents, boolean waitFor)
            throws ElasticConnectionException, ElasticRequestException, IndexingRequestEntityTooLargeException {
        try {
            createMissingIndexes(documents);
            return client.bulk(bulkRequest(documents, waitFor ? Refresh.WaitFor : Refresh.False));
        } catch (ElasticsearchException | TransportException e) {
            if (isEntityTooLarge(e)) {
                throw new IndexingRequestEntityTooLargeException();
            }
            throw new ElasticRequestException(e);
        } catch (IOException e) {
            throw new ElasticConnectionException(e);
        }
    }

    @SneakyThrows
    public CompletableFuture<BulkResponse> indexAsync(List<ElasticDocumentModel> documents) {
        createMissingIndexes(documents);
        return asyncClient.bulk(bulkRequest(documents, Refresh.False));
    }

    private BulkRequest bulkRequest(List<ElasticDocumentModel> documents, Refresh refresh) {
        BulkRequest.Builder bulk = new BulkRequest.Builder().refresh(refresh);
        for (ElasticDocumentModel document : documents) {
            bulk.operations(op -> op.index(idx -> idx.index(document.getIndex()).id(document.getId()).document(document.getDocument())));
        }
        return bulk.build();
    }

    private void createMissingIndexes(List<ElasticDocumentModel> documents) throws IOException {
        Map<String, ElasticDocumentModel> byIndex = documents.stream()
                .collect(Collectors.toMap(ElasticDocumentModel::getIndex, d -> d, (a, b) -> a));
        for (Map.Entry<String, ElasticDocumentModel> entry : byIndex.entrySet()) {
            String index = entry.getKey();
            if (existingIndexes.contains(index)) {
                continue;
            }
            if (!client.indices().exists(e -> e.index(index)).value()) {
                Object model = entry.getValue().getDocument();
                Map<String, Property> mapping = model instanceof com.valdador.pwfl.indexer.model.AbstractDocument
                        ? ((com.valdador.pwfl.indexer.model.AbstractDocument) model).getCustomMapping() : null;
                client.indices().create(c -> {
                    c.index(index);
                    if (mapping != null && !mapping.isEmpty()) {
                        c.mappings(m -> m.properties(mapping));
                    }
                    return c;
                });
            }
            existingIndexes.add(index);
        }
    }

    /**
     * Deletes the indexes that the name or pattern (e.g. "process*") matches; true when the server
     * acknowledged it.
     */
    public boolean deleteIndexes(String indexPattern) throws ElasticConnectionException, ElasticRequestException {
        try {
            boolean acknowledged = client.indices().delete(d -> d.index(indexPattern)).acknowledged();
            cleanIndexExistenceCache();
            return acknowledged;
        } catch (ElasticsearchException | TransportException e) {
            throw new ElasticRequestException(e);
        } catch (IOException e) {
            throw new ElasticConnectionException(e);
        }
    }

    /**
     * Deletes the documents of the indexes that the pattern matches whose field holds one of the
     * values; returns how many were deleted.
     */
    public Long deleteByField(String indexPattern, String field, List<String> values) throws ElasticConnectionException, ElasticRequestException {
        List<FieldValue> terms = values.stream().map(FieldValue::of).collect(Collectors.toList());
        try {
            return client.deleteByQuery(d -> d.index(indexPattern).refresh(true)
                    .query(q -> q.terms(t -> t.field(field).terms(v -> v.value(terms))))).deleted();
        } catch (ElasticsearchException | TransportException e) {
            throw new ElasticRequestException(e);
        } catch (IOException e) {
            throw new ElasticConnectionException(e);
        }
    }

    /**
     * Starts the script on every document of the indexes that the pattern matches, without waiting;
     * returns the id of the server's task, which checkTaskResult follows.
     */
    public String updateByScript(String indexPattern, String script) throws ElasticConnectionException, ElasticRequestException {
        return updateByScript(indexPattern, script, Map.of());
    }

    /**
     * As above, with the values that the script reads as params.
     */
    public String updateByScript(String indexPattern, String script, Map<String, String> params) throws ElasticConnectionException, ElasticRequestException {
        Map<String, JsonData> values = params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> JsonData.of(e.getValue())));
        try {
            return client.updateByQuery(u -> u.index(indexPattern).waitForCompletion(false)
                    .script(s -> s.source(script).params(values))).task();
        } catch (ElasticsearchException | TransportException e) {
            throw new ElasticRequestException(e);
        } catch (IOException e) {
            throw new ElasticConnectionException(e);
        }
    }

    @SneakyThrows
    public GetTasksResponse checkTaskResult(String taskId) {
        return client.tasks().get(t -> t.taskId(taskId));
    }

    @SneakyThrows
    public void updateClusterTransientSettings(Map<String, JsonData> settings) {
        client.cluster().putSettings(s -> s.transient_(settings));
    }

    @SneakyThrows
    public void updateClusterPersistentSettings(Map<String, JsonData> settings) {
        client.cluster().putSettings(s -> s.persistent(settings));
    }

    /**
     * The persistent cluster setting of that (flat) name, or null where none is set.
     */
    @SneakyThrows
    public JsonData getClusterPersistentSetting(String name) {
        return client.cluster().getSettings(s -> s.flatSettings(true)).persistent().get(name);
    }

    /**
     * Sets one setting (e.g. "index.max_result_window") on every index that the pattern matches.
     */
    @SneakyThrows
    public void updateIndexSetting(String indexPattern, String name, Long value) {
        client.indices().putSettings(s -> s.index(indexPattern).allowNoIndices(true)
                .withJson(new java.io.StringReader("{\"" + name + "\":" + value + "}")));
    }

    /**
     * How many shards the indexes of the server's dashboards (.kibana*) hold.
     */
    @SneakyThrows
    public Long countShards(String indexPattern) {
        try {
            return (long) client.cat().shards(s -> s.index(indexPattern)).valueBody().size();
        } catch (ElasticsearchException e) {
            return 0L;
        }
    }

    private static boolean isEntityTooLarge(Exception e) {
        if (e instanceof ElasticsearchException) {
            return ((ElasticsearchException) e).status() == 413;
        }
        return e.getCause() instanceof ResponseException
                && ((ResponseException) e.getCause()).getResponse().getStatusLine().getStatusCode() == 413;
    }
}
