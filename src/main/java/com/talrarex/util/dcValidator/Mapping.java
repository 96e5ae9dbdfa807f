package com.talrarex.util.dcValidator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A mapping of a data chooser to validate: the id of the chooser's column, the value that the
 * form holds in the field it fills and that field's variable (mappedEl).
 */
@Getter
@AllArgsConstructor
public class Mapping {

	private final String mappingId;
	private final String value;
	private final String mappedEl;
}
