package com.talrarex.util.dcValidator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the data chooser validators: each checks in its own way whether the values that a
 * form holds for a data chooser are a row that the chooser gives.
 */
public abstract class AbstractDCValidator {

	private static Logger logger = LoggerFactory.getLogger(AbstractDCValidator.class);

	protected final String validatorName;
	protected final DataChooserToValidate dataChooser;

	protected AbstractDCValidator(String validatorName, DataChooserToValidate dataChooser) {
		this.validatorName = validatorName;
		this.dataChooser = dataChooser;
	}

	/**
	 * A validator that fails counts as finding the values not valid.
	 */
	public boolean validate() {
		try {
			boolean valid = doValidate();
			logger.debug("{}: datachooser [{}] valid: {}", validatorName, dataChooser.getName(), valid);
			return valid;
		} catch (Exception e) {
			logger.error("{} could not validate datachooser [{}]: {}", validatorName, dataChooser.getName(), e.getMessage(), e);
			return false;
		}
	}

	protected abstract boolean doValidate() throws Exception;

	/**
	 * True when one of the rows holds the form's values; no rows hold none.
	 */
	protected boolean validateAll(List<Map<String, String>> records) {
		return records != null && records.stream().anyMatch(this::validateRow);
	}

	/**
	 * The row's column of the chooser holds the chosen value and the column of each mapping the
	 * value of its field; a missing value counts as empty.
	 */
	protected boolean validateRow(Map<String, String> row) {
		if (!same(row.get(dataChooser.getRootMapping()), dataChooser.getValue())) {
			return false;
		}
		return dataChooser.getMappings().values().stream().allMatch(mapping -> same(row.get(mapping.getMappingId()), mapping.getValue()));
	}

	private static boolean same(String value, String other) {
		return StringUtils.defaultString(value).equals(StringUtils.defaultString(other));
	}
}
