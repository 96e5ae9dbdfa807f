package com.valdador.pwfl.indexer.workflow.process.cache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * The ids of the processes deleted in the last hour, which the process service notes as it
 * deletes them.
 */
@Component
public class DeletedProcessesCache {

	private final Cache<String, Boolean> deleted = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

	public void cache(List<String> processIds) {
		processIds.forEach(processId -> deleted.put(processId, Boolean.TRUE));
	}
}
