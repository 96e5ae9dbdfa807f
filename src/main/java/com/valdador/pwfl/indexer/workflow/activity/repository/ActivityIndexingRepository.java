package com.valdador.pwfl.indexer.workflow.activity.repository;

import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.AbstractIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import java.util.List;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

/**
 * The activity documents, one index per activity definition under the ACTIVITY prefix; each holds
 * its process's details, so the activities of a process are found by the process id.
 */
@Service
public class ActivityIndexingRepository extends AbstractIndexingRepository<ActivityModel> {

    /**
     * Fails fast without a request while the Elastic flag is down, as the process repository does.
     */
    public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            deleteDocumentsByIndexPrefixAndField(IndexPrefix.ACTIVITY, ProcessField.ID.getFieldName(), processIds);
        } catch (ElasticConnectionException e) {
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    @SneakyThrows
    public boolean deleteIndexes() {
        return deleteIndexes(IndexPrefix.ACTIVITY);
    }

    public boolean deleteIndexes(String... prefixes) throws ElasticConnectionException, ElasticRequestException {
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, prefixes));
    }
}
