/*
 * Passes login updates and activity deletions straight to the activity repository. Deletions go as
 * one request by activity id, and an Elastic failure there is logged rather than passed on.
 */
package com.valdador.pwfl.indexer.workflow.activity.scheduler.service;

import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As the process service does, a deletion that the search server does not take is logged, not
 * rethrown.
 */
@Slf4j
@Service
public class ActivitySyncIndexingServiceImpl implements ActivitySyncIndexingService {

	@Autowired
	private ActivityIndexingRepository activityIndexingRepository;

	@Override
	public String updateLogin(String oldLogin, String newLogin) {
		// Exceptions that the repository raises without declaring them pass through here without
		// being logged.
		return activityIndexingRepository.updateLogin(oldLogin, newLogin);
	}

	@Override
	public void deleteActivities(Map<String, List<String>> activityIdsByProcessId) {
		// The process ids serve only the log: {p1: [a1, a2], p2: [a3]} becomes [a1, a2, a3]. An
		// empty map still sends a request, with an empty list.
		List<String> activityIds = activityIdsByProcessId.values().stream().flatMap(List::stream).collect(Collectors.toList());
		try {
			activityIndexingRepository.deleteByActivityIds(activityIds);
		} catch (ElasticConnectionException | ElasticRequestException e) {
			// Logging the map's keys next to the flattened ids keeps the failed batch traceable to
			// its processes.
			log.warn("Elastic error occurred while trying to delete activities {} of processes {}", activityIds, activityIdsByProcessId.keySet(), e);
		}
	}
}
