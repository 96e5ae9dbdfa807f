package com.valdador.pwfl.configuration.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The document classes in their transfer form, each with the rights on it; a right's level names
 * the class by its name, which the importer turns back into the new id.
 */
@Component
public class ConfigurationExportDocumentClasses {

    @Autowired
    private DocumentClassService documentClassService;

    @Transactional
    public List<ConfigurationDtoDocumentClass> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoDocumentClass> docClassesDto = new ArrayList<>();
        for (DocumentClass docClass : documentClassService.getAll()) {
            ConfigurationDtoDocumentClass dto = ConfigurationDtoDocumentClassConverter.convertToDto(docClass);
            dto.getRights().setList(ConfigurationDtoRightConverter.convertToDto(
                    ConfigurationDtoRightConverter.objectRights(allRights, "system.archive.docclasses.", docClass.getId(), docClass.getName())));
            docClassesDto.add(dto);
        }
        return docClassesDto;
    }
}
