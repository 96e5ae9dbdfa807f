/*
 * Answers licence questions for features, process definitions and plugins. A feature licence is
 * decrypted from a resource and stored in a cache under its decrypted key, and it counts as
 * granted only while that key stays in the cache. Process checks look at the trial licence first,
 * then at the process id list from LicenseAccessor. Plugin questions go straight to the plugin
 * framework's licence service.
 */
package com.valdador.pwfl.license;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service("licenseService")
@Provides(LicenseService.class)
public class LicenseServiceImpl implements LicenseService {

	private static final Logger log = Logger.getLogger(LicenseServiceImpl.class);

	private final CacheFactory cacheFactory;
	private final LicenseDecrypter decrypter;
	private final com.valdador.plugin.framework.license.LicenseService pluginLicenseService;
	private final TrialService trialService;

	private PlusWorkflowCache<String, LicenseFeatureImpl> featureCache;

	LicenseServiceImpl(CacheFactory cacheFactory, LicenseDecrypter decrypter,
			com.valdador.plugin.framework.license.LicenseService pluginLicenseService,
			TrialService trialService) {
		this.cacheFactory = cacheFactory;
		this.decrypter = decrypter;
		this.pluginLicenseService = pluginLicenseService;
		this.trialService = trialService;
		// The cache is built in the constructor, so every load, check and remove call finds it
		// ready.
		initCache();
	}

	private void initCache() {
		DefaultCacheConfig<String, LicenseFeatureImpl> cacheConfig = DefaultCacheConfig.<String, LicenseFeatureImpl>builder().build();
		featureCache = cacheFactory.createCache(SystemCacheId.LICENSE_FEATURE_CACHE, cacheConfig);
	}

	@Override
	public FeatureLicense loadFeatureLicense(Resource resource) throws Exception {
		InputStream is = resource.getInputStream();
		try {
			String key = decrypter.decrypt(is);
			LicenseFeatureImpl feature = new LicenseFeatureImpl(key);
			// The decrypted text is used as the cache key, so loading a file with the same key
			// again replaces the earlier entry.
			featureCache.put(key, feature);
			return feature;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// The stream is closed whether decryption works or fails, and a failure is logged and
			// then rethrown to the caller.
			IOUtils.closeQuietly(is);
		}
	}

	public void checkFeature(String featureKey) throws LicenseInvalidException {
		if (!hasFeature(featureKey)) {
			throw new LicenseInvalidException("There is no licence for feature '" + featureKey + "'");
		}
	}

	@Override
	public boolean hasFeature(String featureKey) {
		return featureCache.getIfPresent(featureKey) != null;
	}

	public List<String> getFeatures() {
		return new ArrayList<>(featureCache.asMap().keySet());
	}

	public boolean hasAllProcessDefinitions() {
		TrialLicense trialLicense = trialService.readLicense();
		if(trialLicense.isValid())
			return true;

		List<String> licensedProcessIds = LicenseAccessor.getInstance().getProcessesId();

		// Only a list holding exactly one entry equal to the skip value "0" means all processes
		// are licensed: ["0"] gives true, but ["0", "p1"] and an empty list give false.
		if(licensedProcessIds.size() != 1)
			return false;

		return licensedProcessIds.get(0).equals(LicenseData.getSkipValue());
	}

	@Override
	public boolean hasProcessDefinition(String processDefinitionId) {
		if(hasAllProcessDefinitions()){
			return true;
		}

		return LicenseAccessor.getInstance().getProcessesId().contains(processDefinitionId);
	}

	public List<String> getProcessDefinitions() {
		if(hasAllProcessDefinitions()){
			// An empty list here means every definition is licensed, not none, so callers must
			// check hasAllProcessDefinitions to tell the two apart.
			return new ArrayList<>();
		}

		return new ArrayList<>(LicenseAccessor.getInstance().getProcessesId());
	}

	public boolean hasAllPlugins() {
		return pluginLicenseService.hasAllPluginLicense();
	}

	@Override
	public boolean hasPlugin(String pluginId) {
		return pluginLicenseService.hasValidLicense(pluginId);
	}

	public List<String> getPlugins() {
		return pluginLicenseService.getPluginsWithLicense();
	}

	private class LicenseFeatureImpl implements FeatureLicense {

		private String key;

		public LicenseFeatureImpl(String key) {
			this.key = key;
		}

		@Override
		public void remove() {
			// Removing the key from the cache makes hasFeature and checkFeature reject this
			// feature from then on.
			featureCache.invalidate(key);
		}
		
	}

}
