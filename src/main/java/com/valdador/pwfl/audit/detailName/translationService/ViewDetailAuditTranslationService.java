/*
 * Formats view audits as "translated type: view name". The name is looked up by the "viewId"
 * parameter and the request locale. Names are cached per viewId and locale, and each entry expires
 * an hour after it is loaded. The cache is built in the @PostConstruct init, before formatName can
 * use it. A blank id skips the lookup and returns just the translated type.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ViewDetailAuditTranslationService {

	private final CacheFactory cacheFactory;
	private final ViewService viewService;
	private final AuditTypeTranslationService auditTypeTranslationService;
	private PlusWorkflowCache<TranslationCacheKey, String> nameCache;

	@PostConstruct
	private void init(){
		DefaultCacheConfig<TranslationCacheKey, String> cacheConfig = DefaultCacheConfig.<TranslationCacheKey, String>builder()
				.expireAfterWrite(Duration.ofHours(1))
				.loadFunction(k -> {
					// falls back to the raw view id when no translation is available
					try{
						// Long.valueOf throws NumberFormatException for a non-numeric id such as
						// "abc". The catch below then returns that text unchanged.
						String translatedName = viewService.getViewTranslation(Long.valueOf(k.viewId), TranslatedFieldType.NAME, k.locale);
						if(translatedName != null) {
							return translatedName;
						}
						return k.viewId;
					}catch (Exception e){
						return k.viewId;
					}
				})
				.build();
		nameCache = cacheFactory.createCache(SystemCacheId.VIEW_DETAIL_AUDIT_NAME_CACHE, cacheConfig);
	}

	public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
		String viewId = params.get("viewId");

		// isBlank covers an absent parameter (null), an empty string and whitespace-only ids.
		if(StringUtils.isBlank(viewId)){
			return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale);
		}

		// The loader never returns null here: it returns either the translation or the non-blank
		// raw id.
		String viewName = nameCache.getUnchecked(new TranslationCacheKey(viewId, locale));

		return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": " + viewName;
	}

	@Data
	@AllArgsConstructor
	private static class TranslationCacheKey {
		/**
		 * The id is kept as text, so "12" and "012" are separate cache entries even though both
		 * parse to the same Long.
		 */
		private String viewId;
		private Locale locale;
	}
}
