/*
 * Tracks which licensed features are active. Each decrypted license resource yields a feature key
 * held in an in-memory cache, and a feature counts as licensed only while its key is present.
 */
package com.valdador.pwfl.license;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service("licenseService")
@Provides(LicenseService.class)
public class LicenseServiceImpl implements LicenseService {

    private static final Logger log = Logger.getLogger(LicenseServiceImpl.class);

    private Cache<String, LicenseFeatureImpl> featureCache = CacheBuilder.newBuilder().build();

    @Autowired
    private LicenseDecrypter decrypter;

    @Override
    public FeatureLicense loadFeatureLicense(Resource resource) throws Exception {
        InputStream is = resource.getInputStream();
        try {
            // The decrypted text itself is the feature key. Loading a key that is already present
            // replaces its entry, and the remove of either handle then drops it.
            String key = decrypter.decrypt(is);
            LicenseFeatureImpl feature = new LicenseFeatureImpl(key);
            featureCache.put(key, feature);
            return feature;
        } catch (Exception ex) {
            // Failures are logged and rethrown unchanged, and the finally block closes the stream
            // in both cases.
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public void checkFeature(String featureKey) throws LicenseInvalidException {
        // Does the same check as hasFeature, but turns a miss into a LicenseInvalidException that
        // names the key.
        if (!hasFeature(featureKey)) {
            throw new LicenseInvalidException("There is no licence for feature '" + featureKey + "'");
        }
    }

    @Override
    public boolean hasFeature(String featureKey) {
        return featureCache.getIfPresent(featureKey) != null;
    }

    private class LicenseFeatureImpl implements FeatureLicense {

        private String key;

        public LicenseFeatureImpl(String key) {
            this.key = key;
        }

        @Override
        public void remove() {
            // Removes the key from the enclosing service's cache, so hasFeature returns false for
            // it afterwards.
            featureCache.invalidate(key);
        }
    }

}
