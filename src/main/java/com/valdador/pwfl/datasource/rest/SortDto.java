package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * The order that a list request asks for: the property ("sort") and direction ("dir", ascending
 * unless DESC).
 */
@Getter
@Setter
public class SortDto {

	private String sort;
	private String dir;

	/**
	 * Null when the request names no property.
	 */
	public Sorter getSorter() {
		if (StringUtils.isBlank(sort)) {
			return null;
		}
		return new Sorter(sort, "DESC".equalsIgnoreCase(dir) ? SortDirection.DESC : SortDirection.ASC);
	}
}
