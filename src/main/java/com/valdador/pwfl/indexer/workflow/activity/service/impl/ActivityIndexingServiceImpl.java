package com.valdador.pwfl.indexer.workflow.activity.service.impl;

import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings activities into the search server's index for the process service. As the process
 * indexing does, it does nothing unless the ELASTIC feature is on; the activities go to the
 * indexing queue, from which they are indexed with their process.
 */
@Service
public class ActivityIndexingServiceImpl implements ActivityIndexingService {

	@Autowired
	private ElasticQueueService elasticQueueService;

	@Autowired
	private Experimental experimental;

	@Override
	public void indexSync(String processId, String activityId, boolean forceSharkService, boolean waitFor) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		elasticQueueService.addActivityIndexingRequestToQueue(processId, activityId, ElasticIndexingPriority.NORMAL);
	}

	@Override
	public void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean forceSharkService) {
		activityIdsByProcessId.forEach((processId, activityIds) -> activityIds
				.forEach(activityId -> indexSync(processId, activityId, forceSharkService, false)));
	}
}
