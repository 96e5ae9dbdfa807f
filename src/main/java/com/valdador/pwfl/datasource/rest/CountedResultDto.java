package com.valdador.pwfl.datasource.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A page of rows with the count of all of them, whether they could be read, and the message when
 * not.
 */
@Getter
@AllArgsConstructor
public class CountedResultDto<T> {

	private final long total;
	private final List<T> data;
	private final boolean success;
	private final String message;
}
