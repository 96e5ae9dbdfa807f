/*
 * Wraps ElasticClient for subclasses bound to one document type. index turns each document into
 * its model and sends one bulk request. The other methods build the index name or pattern of a
 * prefix with ElasticUtils and delegate to the client. Both collaborators arrive through the
 * autowired setters, so they stay null until Spring injects them.
 */
package com.valdador.pwfl.indexer.repository;

import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.json.JsonData;

import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.exception.IndexingRequestEntityTooLargeException;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the repositories that keep one kind of document (process, activity) in the search
 * server's indexes of its prefix: synchronous indexing, deletion by a field's values, updates by a
 * script, and the index and cluster settings.
 */
public abstract class AbstractIndexingRepository<T extends AbstractDocument> {

    protected ElasticClient elasticClient;
    protected ElasticConfig elasticConfig;

    /**
     * Indexes the documents in one bulk request. A request too large for the server raises
     * IndexingBatchSizeTooLargeException; documents that the server refuses one by one raise
     * ElasticRequestException.
     */
    public void index(List<T> documents, boolean waitFor) throws ElasticConnectionException, ElasticRequestException, IndexingBatchSizeTooLargeException {
        // An empty list sends no request at all, so no index is created either.
        if (documents.isEmpty()) {
            return;
        }
        List<ElasticDocumentModel> models = documents.stream().map(AbstractDocument::toDocument).collect(Collectors.toList());
        BulkResponse response;
        try {
            // The client's too-large error is rethrown as the checked
            // IndexingBatchSizeTooLargeException, with the original error kept as its cause.
            response = elasticClient.index(models, waitFor);
        } catch (IndexingRequestEntityTooLargeException e) {
            throw new IndexingBatchSizeTooLargeException(e);
        }
        // A bulk request can return even when some of its items fail, and errors() flags that
        // case. The failed items are joined into one message such as "p1: reason; p2: reason",
        // while the items that succeeded stay indexed.
        if (response.errors()) {
            throw new ElasticRequestException(new IllegalStateException(response.items().stream()
                    .filter(item -> item.error() != null)
                    .map(item -> item.id() + ": " + item.error().reason())
                    .collect(Collectors.joining("; "))));
        }
    }

    public boolean deleteIndexes(IndexPrefix prefix) throws ElasticConnectionException, ElasticRequestException {
        // With no parts the name ends in '*', so every index of the prefix is deleted. If the
        // environment name is dev, PROCESS gives "dev_process*". The client then clears its cache
        // of existing indexes.
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(prefix));
    }

    protected void deleteDocumentsByIndexPrefixAndField(IndexPrefix prefix, String field, List<String> values)
            throws ElasticConnectionException, ElasticRequestException {
        // The client returns how many documents were deleted, and that count is dropped here.
        elasticClient.deleteByField(ElasticUtils.buildIndexName(prefix), field, values);
    }

    /**
     * Starts the script on every document of the prefix's indexes; returns the server's task id.
     */
    protected String updateDocumentsByIndexPrefixAndFields(IndexPrefix prefix, String script)
            throws ElasticConnectionException, ElasticRequestException {
        // Returns before the script has finished; the task id can be followed with the client's
        // checkTaskResult.
        return elasticClient.updateByScript(ElasticUtils.buildIndexName(prefix), script);
    }

    public JsonData getClusterPersistentSetting(String name) {
        return elasticClient.getClusterPersistentSetting(name);
    }

    public void updateClusterPersistentSettings(Map<String, JsonData> settings) {
        elasticClient.updateClusterPersistentSettings(settings);
    }

    public Long getKibanaShardsCount() {
        // The pattern is fixed and has no environment name, so it counts the shards of the
        // server's .kibana indexes and not this program's.
        return elasticClient.countShards(".kibana*");
    }

    public void updateMaxResultWindowForAllIndexes(Long value) {
        updateSettingForAllIndexes("index.max_result_window", value);
    }

    public void updateMaxInnerResultWindowForAllIndexes(Long value) {
        updateSettingForAllIndexes("index.max_inner_result_window", value);
    }

    public void updateMappingTotalFieldsLimitForAllIndexes(Long value) {
        updateSettingForAllIndexes("index.mapping.total_fields.limit", value);
    }

    /**
     * Applied to each IndexPrefix pattern in turn. The client allows patterns that match no index,
     * so a prefix with no index yet does not fail the call.
     */
    private void updateSettingForAllIndexes(String name, Long value) {
        for (IndexPrefix prefix : IndexPrefix.values()) {
            elasticClient.updateIndexSetting(ElasticUtils.buildIndexName(prefix), name, value);
        }
    }

    @Autowired
    public void setElasticClient(ElasticClient elasticClient) {
        this.elasticClient = elasticClient;
    }

    @Autowired
    public void setElasticConfig(ElasticConfig elasticConfig) {
        this.elasticConfig = elasticConfig;
    }
}
