package com.valdador.pwfl.datasource.rest;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A node of the data sources' tree: a category, a data source type or a declaration (a leaf,
 * without children).
 */
@Getter
@AllArgsConstructor
public class DataSourceNode {

	private final String id;
	private final String name;
	private final String description;
	private final Collection<DataSourceNode> children;

	public boolean isLeaf() {
		return children == null;
	}
}
