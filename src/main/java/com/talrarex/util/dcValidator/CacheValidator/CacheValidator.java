package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.AbstractDCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates datachooser data against the rows that the chooser gave for the same activity and
 * criteria before, as DataChooserCache holds them.
 */
public class CacheValidator extends AbstractDCValidator {

	private static Logger logger = LoggerFactory.getLogger(CacheValidator.class);

	public CacheValidator(DataChooserToValidate dctv) {
		super("CacheValidator", dctv);
	}

	@Override
	protected boolean doValidate() {
		if (StringUtils.isBlank(dataChooser.getProcessId()) || StringUtils.isBlank(dataChooser.getActivityId()))
			return false;

		List<Map<String, String>> cached = DataChooserCache.get().get(dataChooser);
		logger.debug("Found {} results in DC cache for {}", cached != null ? cached.size() : 0, dataChooser.getName());
		return validateAll(cached);
	}
}
