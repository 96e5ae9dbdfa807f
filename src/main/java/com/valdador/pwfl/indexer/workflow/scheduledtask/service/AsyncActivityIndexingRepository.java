package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import org.springframework.stereotype.Service;

/**
 * Sends the activities that the indexing task converts to the search server in bulk.
 */
@Service
public class AsyncActivityIndexingRepository extends AsyncIndexingRepository<ActivityModel> {
}
