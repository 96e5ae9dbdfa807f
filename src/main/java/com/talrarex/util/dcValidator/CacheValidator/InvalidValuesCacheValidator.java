/*
 * Checks a data chooser against the rows cached as invalid for its activity and returns the
 * negation of validateAll over them. A chooser lacking a process or activity id gives false.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.AbstractDCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates datachooser data against cached values that were already checked
 * and did not match the criteria.
 */
public class InvalidValuesCacheValidator  extends AbstractDCValidator {

    private static Logger logger = LoggerFactory.getLogger(CacheValidator.class);

    public InvalidValuesCacheValidator(DataChooserToValidate dctv) {
        super("InvalidValuesCacheValidator", dctv);
    }

    @Override
    protected boolean doValidate() {
        if(StringUtils.isBlank(dataChooser.getProcessId()) || StringUtils.isBlank(dataChooser.getActivityId()))
            return false;

        // cached is null when the activity has no group or the key has no rows, and that null goes
        // to validateAll unchanged.
        List<Map<String, String>> cached = DataChooserCache.get().getInvalidValues(dataChooser);
        logger.debug("Found {} results in DC cache with invalid values for {}", cached != null ? cached.size() : 0, dataChooser.getName());

        return !validateAll(cached);
    }
}
