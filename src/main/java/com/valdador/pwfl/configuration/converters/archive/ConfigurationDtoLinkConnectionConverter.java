package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the connections of an archive link to transfer DTOs: the link index, the document class
 * and its index, each by name.
 */
public class ConfigurationDtoLinkConnectionConverter {

	public static List<ConfigurationDtoLinkConnection> convertToDto(List<LinkConnection> connections) {
		return connections.stream().map(ConfigurationDtoLinkConnectionConverter::convertToDto).collect(Collectors.toList());
	}

	public static ConfigurationDtoLinkConnection convertToDto(LinkConnection connection) {
		ConfigurationDtoLinkConnection dto = new ConfigurationDtoLinkConnection();
		dto.setLinkIndexName(connection.getLinkIndex().getName());
		dto.setDocumentClassName(connection.getDocumentClass().getName());
		dto.setDocumentClassIndexName(connection.getDocumentClassIndex().getName());
		dto.getMetadata().setDisplayValue(dto.getLinkIndexName());
		return dto;
	}
}
