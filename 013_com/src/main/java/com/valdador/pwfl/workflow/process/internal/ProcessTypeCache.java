/*
 * Keeps two short-lived in-memory caches of process types. One holds the full list under a single
 * constant key and reloads it from the process service after 25 seconds. The other maps a process
 * definition id to its type, loading each entry by filtering the cached list. invalidateAll clears
 * both caches so the next lookup reloads.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.time.Duration;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessTypeCache {

	@Autowired
	private ProcessService processService;

	@Autowired
	private CacheFactory cacheFactory;

	/**
	 * The full list is cached under this one key; the key itself is never passed to the loader, so
	 * its value does not matter.
	 */
	private static final String DUMMY_KEY = "dummy";

	private PlusWorkflowCache<String, List<ProcessType>> processTypesCache;
	private PlusWorkflowCache<String, ProcessType> processTypeCache;

	@PostConstruct
	private void init() {
		// The loader ignores the key and asks the process service for all types with the argument
		// false.
		processTypesCache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_TYPES_CACHE, InMemoryCacheConfig.<String, List<ProcessType>> builder()
			   .expireAfterWrite(Duration.ofSeconds(25))
				.loadFunction(key -> processService.getAllProcessTypes(false))
			   .build());

		// Entries expire after 30 seconds, longer than the list's 25, so a per-id entry can
		// outlive the list it was filtered from.
		processTypeCache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_TYPE_CACHE, InMemoryCacheConfig.<String, ProcessType> builder()
			   .expireAfterWrite(Duration.ofSeconds(30))
				.loadFunction(key -> {
					String processDefId = (String)key;
					// Goes through the list cache, so a miss here can trigger a list reload.
					List<ProcessType> processTypes = processTypesCache.get(DUMMY_KEY).stream().filter(processType -> processType.getProcessDefId().equals(processDefId)).toList();
					// When several types share the definition id, the first is used; when none
					// match, the loader returns null.
					return !processTypes.isEmpty() ? processTypes.get(0) : null;
				})
			   .build());
	}

	public ProcessType get(String processDefId) {
		return processTypeCache.getUnchecked(processDefId);
	}

	/**
	 * The list is cleared first, so a per-id reload after this call filters a freshly loaded list.
	 */
	public void invalidateAll() {
		processTypesCache.invalidateAll();
		processTypeCache.invalidateAll();
	}
}
