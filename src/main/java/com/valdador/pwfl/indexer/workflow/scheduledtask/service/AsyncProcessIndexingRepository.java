package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import org.springframework.stereotype.Service;

/**
 * Sends the processes that the indexing task converts to the search server in bulk.
 */
@Service
public class AsyncProcessIndexingRepository extends AsyncIndexingRepository<ProcessModel> {
}
