package com.valdador.pwfl.configuration.right;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Rights and their transfer form: the level, its type, the user or group it belongs to, shown by
 * its level.
 */
public class ConfigurationDtoRightConverter {

    public static List<ConfigurationDtoRight> convertToDto(List<Right> rights) {
        return rights.stream().map(ConfigurationDtoRightConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoRight convertToDto(Right right) {
        ConfigurationDtoRight dto = new ConfigurationDtoRight();
        dto.getMetadata().setDisplayValue(right.getLevel());
        dto.setLevel(right.getLevel());
        dto.setType(right.getType() == null ? null : right.getType().intValue());
        dto.setResourceId(right.getResourceId());
        dto.setGroup(Boolean.TRUE.equals(right.getGroup()));
        return dto;
    }

    /**
     * The rights on one object, e.g. "system.archive.docclasses.5.read" for the class of id 5, as
     * copies whose level names the object instead ("system.archive.docclasses.Invoices.read").
     */
    public static List<Right> objectRights(List<Right> allRights, String levelPrefix, Long id, String name) {
        String objectLevel = levelPrefix + id;
        return allRights.stream()
                .filter(r -> r.getLevel() != null && (r.getLevel().equals(objectLevel) || r.getLevel().startsWith(objectLevel + ".")))
                .map(r -> new Right(r.getResourceId(), Boolean.TRUE.equals(r.getGroup()), levelPrefix + name + r.getLevel().substring(objectLevel.length()), r.getType()))
                .collect(Collectors.toList());
    }
}
