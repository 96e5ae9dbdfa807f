package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkIndex;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the indexes of an archive link to transfer DTOs.
 */
public class ConfigurationDtoLinkIndexConverter {

	public static List<ConfigurationDtoLinkIndex> convertToDto(List<LinkIndex> indexes) {
		return indexes.stream().map(ConfigurationDtoLinkIndexConverter::convertToDto).collect(Collectors.toList());
	}

	public static ConfigurationDtoLinkIndex convertToDto(LinkIndex index) {
		ConfigurationDtoLinkIndex dto = new ConfigurationDtoLinkIndex();
		dto.setId(index.getId());
		dto.setName(index.getName());
		dto.setType(index.getType() == null ? null : index.getType().name());
		dto.getMetadata().setDisplayValue(index.getName());
		return dto;
	}

	/**
	 * A new index of that name and type; the importer binds it to its link.
	 */
	public static LinkIndex convertToEntity(ConfigurationDtoLinkIndex dto) {
		LinkIndex index = new LinkIndex();
		index.setName(dto.getName());
		index.setType(dto.getType() == null ? null : IndexType.valueOf(dto.getType()));
		return index;
	}
}
