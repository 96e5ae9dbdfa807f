/*
 * A JPA entity for a declared data source, stored in pm_datasource_declaration. Its parameter
 * values are kept in one column as JSON through DataSourceParametersConverter. Its id also goes to
 * the parent ComponentDeclaration, and the parameter access that the parent declares reads and
 * writes the map directly.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * A declared data source, as it is stored: its id, the registered type that gives its data, its
 * name and description, the operation that it serves, how its rows are cached and its semicolons
 * replaced, its category, and the declared values of its type's parameters (as JSON).
 */
@Entity
@Table(name = "pm_datasource_declaration")
@Getter
@Setter
public class DataSourceDeclaration extends ComponentDeclaration {

	/**
	 * The generated setter changes only this field, not the id already passed to the parent
	 * constructor.
	 */
	@Id
	private String id;
	private String type;
	private String name;
	private String description;
	@Enumerated(EnumType.STRING)
	private DataSourceOperation operation;
	private String replaceSemicolonsChar;
	private Boolean allowCache;
	private Long cacheExpirationDelaySec;
	/**
	 * Lazily fetched, so it is not loaded together with the declaration.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "category_id")
	private DataSourceCategory category;
	@Convert(converter = DataSourceParametersConverter.class)
	@Column(name = "parameters")
	private Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();

	/**
	 * JPA needs a no-argument constructor. This one passes a null id to the parent and keeps the
	 * empty parameter map set on the field.
	 */
	public DataSourceDeclaration() {
		super(null);
	}

	@Builder
	public DataSourceDeclaration(String id, String type, String name, String description, DataSourceOperation operation,
			String replaceSemicolonsChar, Boolean allowCache, Long cacheExpirationDelaySec, DataSourceCategory category,
			Map<String, ParameterDeclaration> parameters) {
		super(id);
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.operation = operation;
		this.replaceSemicolonsChar = replaceSemicolonsChar;
		this.allowCache = allowCache;
		this.cacheExpirationDelaySec = cacheExpirationDelaySec;
		this.category = category;
		// A null map becomes an empty LinkedHashMap, so getParameter and changeParameter also work
		// on a declaration built without parameters. Parameters keep the order in which they were
		// inserted.
		this.parameters = parameters == null ? new LinkedHashMap<>() : parameters;
	}

	@Override
	public ParameterDeclaration getParameter(String id) {
		return parameters.get(id);
	}

	@Override
	public void changeParameter(String id, ParameterDeclaration parameter) {
		// Adds the entry, or replaces the one already under that id.
		parameters.put(id, parameter);
	}
}
