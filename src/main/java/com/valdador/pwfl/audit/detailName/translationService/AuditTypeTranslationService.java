/*
 * Translates audit type names per locale and caches each result for an hour after it is loaded.
 * The other formatters use it for the leading part of every name. Misses are loaded through
 * AuditTypes.getTranslatedAuditType.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.Locale;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AuditTypeTranslationService {

	private final CacheFactory cacheFactory;
	private PlusWorkflowCache<TranslationCacheKey, String> translationCache;

	@PostConstruct
	private void init(){
		DefaultCacheConfig<TranslationCacheKey, String> cacheConfig = DefaultCacheConfig.<TranslationCacheKey, String>builder()
				.expireAfterWrite(Duration.ofHours(1))
				.loadFunction(key -> AuditTypes.getTranslatedAuditType(key.auditType, key.locale))
				.build();
		translationCache =  cacheFactory.createCache(SystemCacheId.AUDIT_TYPE_NAME_CACHE, cacheConfig);

	}

	public String translateAuditType(String auditType, Locale locale){
		// A new key is built on each call. Lookups still hit the cache because keys compare by
		// value.
		return  translationCache.getUnchecked(new TranslationCacheKey(auditType, locale));
	}

	@Data
	@AllArgsConstructor
	private static class TranslationCacheKey {
		private String auditType;
		private Locale locale;
	}
}
