package com.valdador.pwfl.configuration.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The document links in their transfer form, each with the rights on it; a right's level names the
 * link by its name, which the importer turns back into the new id.
 */
@Component
public class ConfigurationExportLinks {

    @Autowired
    private LinkService linkService;

    @Transactional
    public List<ConfigurationDtoLink> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoLink> linksDto = new ArrayList<>();
        for (Link link : linkService.getAll()) {
            ConfigurationDtoLink dto = ConfigurationDtoLinkConverter.convertToDto(link);
            dto.getRights().setList(ConfigurationDtoRightConverter.convertToDto(
                    ConfigurationDtoRightConverter.objectRights(allRights, "system.archive.links.", link.getId(), link.getName())));
            linksDto.add(dto);
        }
        return linksDto;
    }
}
