/*
 * Formats activity audits as "translated type: activity name". It turns the runtime activity and
 * process ids into definition ids by stripping their prefixes. The package id comes from a cache
 * keyed by process id, entries expire an hour after loading, and misses are filled from the Shark
 * package manager. The cache is created in the @PostConstruct init, so formatName can only work
 * after the container has run it.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ActivityNameAuditTranslationService {
	private final CacheFactory cacheFactory;
	private final AuditTypeTranslationService auditTypeTranslationService;
	private PlusWorkflowCache<String, String> packageIdCache;

	@PostConstruct
	private void init(){
		DefaultCacheConfig<String, String> cacheConfig = DefaultCacheConfig.<String, String>builder()
				.expireAfterWrite(Duration.ofHours(1))
				.loadFunction(key -> SharkFunctions.getPackageManager().getPackageByProcessId(key).getId())
				.build();
		packageIdCache = cacheFactory.createCache(SystemCacheId.PACKAGE_ID_AUDIT_CACHE, cacheConfig);

	}

	public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
		String activityId;
		String processId;

		// The capitalised "ActivityId" spelling wins when present. Each branch reads both ids in
		// the same casing.
		if(params.containsKey("ActivityId")){
			activityId = params.get("ActivityId");
			processId = params.get("ProcessId");
		}else{
			activityId = params.get("activityId");
			processId = params.get("processId");
		}

		// The id is split with processId used as a regex, then the first character after it is
		// dropped. For example, processId "P1" and activityId "P1_A2" give pieces "" and "_A2", so
		// activityDefId is "A2".
		String activityDefId = activityId.split(processId)[1].substring(1);
		// On a cache miss, getUnchecked runs the load function, which looks up the package owning
		// this process.
		String packageId = packageIdCache.getUnchecked(processId);
		// Limit 2 splits only at the first match of packageId. For example, packageId "pkg" and
		// processId "pkg_1_proc" give "1_proc".
		String processDefId = processId.split(packageId, 2)[1].substring(1);

		if (processDefId == null || activityDefId == null) {
			return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale);
		}

		return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": "
				+ PackageTranslationHelper.getActivityName(packageId, processDefId, activityDefId);
	}
}
