package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;

/**
 * A value of an activity's context that is shown under another text, e.g. a login under the user's name.
 */
@Getter
public class DisplayFieldDto extends FieldDto {

	private String displayValue;

	public DisplayFieldDto(Object value, String displayValue) {
		super(value);
		this.displayValue = displayValue;
	}
}
