/*
 * Keeps, per user name, the set of file ids a document search found, so later calls can check
 * whether a file was among that user's results. The cache is built once after injection,
 * configured for at most 100 entries that expire five minutes after being written. Callers put a
 * user's results, then query them until expiry or invalidateAll.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentSearchCache {

    private static final Logger log = LoggerFactory.getLogger(DocumentSearchCache.class);

    private static final int EXPIRE_TIME_MINUTES = 5;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowCache<String, Set<Long>> foundFileIdsCache;

    @PostConstruct
    private void init() {

        final DefaultCacheConfig<String, Set<Long>> cacheConfig = DefaultCacheConfig.<String,Set<Long>>builder()
                .maximumSize(100)
                .expireAfterWrite(Duration.ofMinutes(EXPIRE_TIME_MINUTES))
                .loadFunction((userName) -> null)
                .build();

        this.foundFileIdsCache = cacheFactory.createCache(SystemCacheId.DOCUMENT_SEARCH_CACHE, cacheConfig);
    }

    public void put(final String userName, final Set<Long> foundFileIds) {

        foundFileIdsCache.put(userName, foundFileIds);
    }

    public Set<Long> get(String userName) {

        // A null user name gets an empty set without a cache lookup; a user with no live entry
        // gets null.
        return userName != null ?
                foundFileIdsCache.getIfPresent(userName) : Collections.EMPTY_SET;
    }

    public boolean containsFileIdForUser(String userName, Long fileId) {

        // Null from get, meaning no cached results, becomes false; a null fileId never matches,
        // since equals is called on each stored id.
        final Optional<Set<Long>> fileIdsForUser = Optional.ofNullable(get(userName));

        if(!fileIdsForUser.isPresent()){
            return false;
        }

        final boolean containsFileId = fileIdsForUser.get().stream().anyMatch(foundFileId -> foundFileId.equals(fileId));

        if(containsFileId) {
            log.info(String.format("File with id %d found in search cache for user %s", fileId, userName));
        }

        return containsFileId;
    }

    public void invalidateAll() {

        foundFileIdsCache.invalidateAll();
    }
}
