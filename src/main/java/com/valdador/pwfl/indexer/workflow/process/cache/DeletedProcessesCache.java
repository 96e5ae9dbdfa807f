package com.valdador.pwfl.indexer.workflow.process.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * The ids of the processes deleted in the last hour, so that indexing requests still queued for
 * them can be told apart.
 */
@Component
public class DeletedProcessesCache {

	private final Cache<String, Boolean> deleted = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

	public void cache(List<String> processIds) {
		processIds.forEach(processId -> deleted.put(processId, Boolean.TRUE));
	}
}
