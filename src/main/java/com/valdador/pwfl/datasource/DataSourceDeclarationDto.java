package com.valdador.pwfl.datasource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterSerializer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * A data source declaration as the web and the export give it (the JSON that the declaration
 * reader reads back), with the operations of its type where they are known.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class DataSourceDeclarationDto {

	private String id;
	private String type;
	private String name;
	private String description;
	private DataSourceOperation operation;
	private String replaceSemicolonsChar;
	private Boolean allowCache;
	private Long cacheExpirationDelaySec;
	@JsonSerialize(contentUsing = ParameterSerializer.class)
	private Map<String, ParameterDeclaration> parameters;
	private Set<DataSourceOperation> operations;

	public DataSourceDeclarationDto(DataSourceDeclaration declaration) {
		this.id = declaration.getId();
		this.type = declaration.getType();
		this.name = declaration.getName();
		this.description = declaration.getDescription();
		this.operation = declaration.getOperation();
		this.replaceSemicolonsChar = declaration.getReplaceSemicolonsChar();
		this.allowCache = declaration.getAllowCache();
		this.cacheExpirationDelaySec = declaration.getCacheExpirationDelaySec();
		this.parameters = declaration.getParameters();
	}

	/**
	 * The declarations by the id of their type.
	 */
	public static MultiMap asMap(List<DataSourceDeclarationDto> declarations) {
		MultiMap map = new MultiValueMap();
		declarations.forEach(declaration -> map.put(declaration.getType(), declaration));
		return map;
	}
}
