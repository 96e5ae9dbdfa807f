/*
 * Caches ProcessType objects by process definition id and drops each entry one day after it is
 * written. Misses are loaded by asking ProcessService for a single id. The cache is built in init
 * after injection, so get and invalidate depend on that having run. ProcessDataServiceImpl calls
 * invalidate after each save so that the next get reloads.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.time.Duration;
import java.util.Collections;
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

    private PlusWorkflowCache<String, ProcessType> processTypeCache;

    /**
     * Runs once after injection and creates the cache through CacheFactory under
     * PROCESS_TYPE_CACHE; until then processTypeCache is null.
     */
    @PostConstruct
    private void init() {
        DefaultCacheConfig<String, ProcessType> cacheConfig = DefaultCacheConfig.<String, ProcessType>builder()
                .expireAfterWrite(Duration.ofDays(1))
                .loadFunction(processDefId -> {
                    List<ProcessType> processTypes = processService.getProcessTypesForProcessDefIds(Collections.singletonList(processDefId));
                    // The loader asks for a one-element list and returns its first type, or null
                    // when the service finds none.
                    return processTypes.size() > 0 ? processTypes.get(0) : null;
                })
                .build();

        processTypeCache = cacheFactory.createCache(SystemCacheId.PROCESS_TYPE_CACHE, cacheConfig);
    }

    public ProcessType get(String processDefId) {
        // getUnchecked runs the loader on a miss, so the first call for an id goes to
        // ProcessService.
        return processTypeCache.getUnchecked(processDefId);
    }

    public void invalidate(String processDefId) {
        processTypeCache.invalidate(processDefId);
    }
}
