package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A value of an activity's context, as the extended context gives it.
 */
@Getter
@AllArgsConstructor
public class FieldDto {

	private Object value;
}
