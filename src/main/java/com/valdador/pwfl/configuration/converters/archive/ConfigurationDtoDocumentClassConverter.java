/*
 * Maps archive document classes to configuration DTOs and back through static methods. Export
 * copies the scalar settings and the directory as a name-only reference, converts indexes and
 * actions with their own converters, and sorts lists by display value. Import copies only the
 * scalar settings, so directory, indexes and actions are left unset on the new entity.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoDocumentClassConverter {
	
	public static List<ConfigurationDtoDocumentClass> convertToDto(List<DocumentClass> docClasses) {
		// Lists are sorted by each DTO's metadata display value, so export order does not follow
		// the input order.
		return docClasses.stream().map(ConfigurationDtoDocumentClassConverter::convertToDto)
				.sorted(Comparator.comparing((ConfigurationDtoDocumentClass v) -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	public static ConfigurationDtoDocumentClass convertToDto(DocumentClass docClass) {
		ConfigurationDtoDocumentClass dto = new ConfigurationDtoDocumentClass(docClass.getName());
		dto.setCipherAlgorithm(docClass.getCipherAlgorithm());
		dto.setCompressing(docClass.isCompressing());
		dto.setDescription(docClass.getDescription());
		dto.setEncoding(docClass.isEncoding());
		dto.setExpiration(docClass.getExpiration());
		dto.setExpirationType(docClass.getExpirationType());
		dto.setFtsServerId(docClass.getFtsServerId());
		dto.setIndexing(docClass.isIndexing());
		dto.setKeyLength(docClass.getKeyLength());
		dto.setOrderId(docClass.getOrderId());
		dto.setMaxFileSize(docClass.getMaxFileSize());
		dto.setLogicalConnection(docClass.getLogicalConnection());
		
		// The directory is carried only by name, and its metadata has configObject set to false; a
		// document class without a directory throws NullPointerException here.
		ConfigurationDtoDirectory directory =  new ConfigurationDtoDirectory(docClass.getDirectory().getDirectoryName());
		directory.getMetadata().setConfigObject(false);
		dto.setDocClassDirectory(directory);
		
		// Indexes and actions are converted by their own converters into lists the DTO already
		// provides.
		dto.getIndexes().setList(ConfigurationDtoDocumentClassIndexConverter.convertToDto(docClass.getIndexes()));
		dto.getActions().setList(ConfigurationDtoDocumentClassActionConverter.convertToDto(docClass.getActions()));
		
		return dto;
	}
	
	public static List<DocumentClass> convertToEntity(List<ConfigurationDtoDocumentClass> dto) {
		// Unlike the export direction, this keeps the input order and does no sorting.
		return dto.stream().map(ConfigurationDtoDocumentClassConverter::convertToEntity)
				.collect(Collectors.toList());
	}
	
	public static DocumentClass convertToEntity(ConfigurationDtoDocumentClass dto) {
		// Only scalar fields are copied onto a fresh entity; directory, indexes and actions stay
		// unset on the result.
		DocumentClass docClass  = new DocumentClass();
		docClass.setName(dto.getName());
		docClass.setCipherAlgorithm(dto.getCipherAlgorithm());
		docClass.setCompressing(dto.isCompressing());
		docClass.setDescription(dto.getDescription());
		docClass.setEncoding(dto.isEncoding());
		docClass.setExpiration(dto.getExpiration());
		docClass.setExpirationType(dto.getExpirationType());
		docClass.setFtsServerId(dto.getFtsServerId());
		docClass.setIndexing(dto.isIndexing());
		docClass.setKeyLength(dto.getKeyLength());
		docClass.setOrderId(dto.getOrderId());
		docClass.setMaxFileSize(dto.getMaxFileSize());
		docClass.setLogicalConnection(dto.getLogicalConnection());
		
		return docClass;
	}

}
