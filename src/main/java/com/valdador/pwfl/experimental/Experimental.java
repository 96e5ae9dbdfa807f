/*
 * Reports whether a named experimental feature is on. A value in the Properties object wins;
 * otherwise the ExperimentalFeature default applies, and unknown names read as off. The Properties
 * object is held, not copied, so setFeatureValue writes into it and every holder sees the change.
 */
package com.valdador.pwfl.experimental;

import com.valdador.pwfl.experimental.exception.FeatureNotFoundException;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experimental {

    private static final Logger log = LoggerFactory.getLogger(Experimental.class);

    private Properties properties;

    public Experimental(Properties properties) {
        this.properties = properties;
    }

    /**
     * A value found in properties is trimmed and then parsed without regard to case, so " TRUE "
     * gives true while "yes" or "1" give false.
     */
    public boolean hasFeature(String feature) {
        String featureValue = properties.getProperty(feature);

        if (featureValue != null) {
            return Boolean.parseBoolean(featureValue.trim());
        }

        // With no property set, the default comes from the enum key lookup; for example,
        // newSearchForm gives true.
        Optional<ExperimentalFeature> experimentalFeature = Arrays.stream(ExperimentalFeature.values())
                .filter(featureEnum -> featureEnum.getKey().equals(feature)).findFirst();
        if (experimentalFeature.isPresent()) {
            return experimentalFeature.get().getDefaultValue();
        }
        return false;
    }

    public boolean hasFeature(ExperimentalFeature feature) {
        return hasFeature(feature.getKey());
    }

    /**
     * Only names already in properties or declared by ExperimentalFeature may be set. Any other
     * name throws FeatureNotFoundException and leaves properties unchanged.
     */
    public void setFeatureValue(String feature, boolean newValue) {
        if (properties.containsKey(feature)) {
            properties.setProperty(feature, String.valueOf(newValue));
            return;
        }

        Optional<ExperimentalFeature> experimentalFeature = Arrays.stream(ExperimentalFeature.values())
                .filter(featureEnum -> featureEnum.getKey().equals(feature)).findFirst();
        if (experimentalFeature.isPresent()) {
            properties.setProperty(feature, String.valueOf(newValue));
            return;
        }
        throw new FeatureNotFoundException(String.format("Feature %s could not be found", feature));
    }

}
