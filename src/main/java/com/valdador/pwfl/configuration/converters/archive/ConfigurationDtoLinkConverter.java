/*
 * Converts archive links to configuration DTOs and back through static methods. Export copies name
 * and description plus indexes and connections, and sorts lists by display value. Import copies
 * only name and description.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationDtoLinkConverter {
	
	public static List<ConfigurationDtoLink> convertToDto(List<Link> links) {
		// Sorted by metadata display value, so the result order does not follow the input order.
		return links.stream().map(ConfigurationDtoLinkConverter::convertToDto)
				.sorted(Comparator.comparing((ConfigurationDtoLink v) -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	public static ConfigurationDtoLink convertToDto(Link link) {
		ConfigurationDtoLink dto = new ConfigurationDtoLink(link.getName());
		dto.setDescription(link.getDescription());
		// Indexes and connections are converted only when non-empty; otherwise the DTO keeps the
		// lists it was created with.
		if (CollectionUtils.isNotEmpty(link.getIndexes())) {
			dto.getIndexes().setList(ConfigurationDtoLinkIndexConverter.convertToDto(link.getIndexes()));
		}
		if (CollectionUtils.isNotEmpty(link.getConnections())) {
			dto.getConnections().setList(ConfigurationDtoLinkConnectionConverter.convertToDto(link.getConnections()));
		}
		return dto;
	}
	
	public static List<Link> convertToEntity(List<ConfigurationDtoLink> dto) {
		return dto.stream().map(ConfigurationDtoLinkConverter::convertToEntity)
				.collect(Collectors.toList());
	}
	
	public static Link convertToEntity(ConfigurationDtoLink dto) {
		// Only name and description are set on the new entity; indexes and connections are not
		// mapped back.
		Link link = new Link();
		link.setName(dto.getName());
		link.setDescription(dto.getDescription());
		
		return link;
	}

}
