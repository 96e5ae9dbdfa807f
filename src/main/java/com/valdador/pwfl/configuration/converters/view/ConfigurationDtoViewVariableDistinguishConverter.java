/*
 * Converts variable distinguish rows to configuration DTOs and back, rewriting image paths on the
 * way. Toward the DTO, an absolute image path is cut to its file name under a plusworkflow.home
 * placeholder, and a display name is built from the row's name, value, view type, format and
 * colour. Toward the entity, the placeholder is replaced by the configured home directory and
 * backslashes become slashes. The directions are not exact inverses: the folder of an absolute
 * path is dropped, and the display name is not written back.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationDtoViewVariableDistinguishConverter {

    public static List<ConfigurationDtoViewVariableDistinguish> convertToDto(
        List<VariableDistinguishTable> viewDistinguish) {
        return viewDistinguish.stream().map(ConfigurationDtoViewVariableDistinguishConverter::convertToDto)
            .collect(Collectors.toList());
    }

    public static ConfigurationDtoViewVariableDistinguish convertToDto(
        VariableDistinguishTable viewDistinguish) {
        ConfigurationDtoViewVariableDistinguish dto = new ConfigurationDtoViewVariableDistinguish();
        String distinguishPath = viewDistinguish.getImagePath();

        // Only a non-blank absolute path is rewritten and unhidden. For example, /data/img/red.png
        // becomes {plusworkflow.home}/distinguish/red.png and loses its folder. A relative or
        // placeholder path passes unchanged, and its hidden flag stays as the DTO set it.
        if (StringUtils.isNotBlank(distinguishPath) && new File(distinguishPath).isAbsolute()) {
            dto.getMetadata().setHidden(false);
            distinguishPath = "{plusworkflow.home}/distinguish/" + Paths.get(distinguishPath).getFileName();
        }

        dto.setImagePath(new ConfigurationDtoEditableProperty(distinguishPath));
        dto.setColor(viewDistinguish.getColor());
        dto.setVariableId(viewDistinguish.getVariableId());
        dto.setVariableName(viewDistinguish.getVariableName());
        dto.setVariableViewType(viewDistinguish.getVariableViewType());
        dto.setVariableFormat(viewDistinguish.getVariableFormat());
        dto.setVariableValue(viewDistinguish.getVariableValue());
        dto.setVariableValue2(viewDistinguish.getVariableValue2());
        dto.getMetadata().setDisplayValue(getDistinguishDisplayName(viewDistinguish));
        return dto;
    }

    public static List<VariableDistinguishTable> convertToEntity(
        List<ConfigurationDtoViewVariableDistinguish> dto) {
        return dto.stream().map(ConfigurationDtoViewVariableDistinguishConverter::convertToEntity)
            .collect(Collectors.toList());
    }

    public static VariableDistinguishTable convertToEntity(
        ConfigurationDtoViewVariableDistinguish dto) {
        VariableDistinguishTable variableDistinguish = new VariableDistinguishTable();
        // The DTO must hold an image path property with a non-null value, because that value is
        // trimmed before the placeholder is resolved.
        variableDistinguish.setImagePath(resolvePath(dto.getImagePath().getValue().trim()));
        variableDistinguish.setColor(dto.getColor());
        variableDistinguish.setVariableId(dto.getVariableId());
        variableDistinguish.setVariableName(dto.getVariableName());
        variableDistinguish.setVariableViewType(dto.getVariableViewType());
        variableDistinguish.setVariableFormat(dto.getVariableFormat());
        variableDistinguish.setVariableValue(dto.getVariableValue());
        variableDistinguish.setVariableValue2(dto.getVariableValue2());
        return variableDistinguish;
    }

    /**
     * Joins the non-blank parts with " - " in a fixed order. With name amount, value 100 and
     * colour red, the result is amount - 100 - red, and a blank name makes the result start with
     * the separator.
     */
    private static String getDistinguishDisplayName(VariableDistinguishTable viewDistinguish) {
        StringBuilder name = new StringBuilder(
            StringUtils.isNoneBlank(viewDistinguish.getVariableName()) ? viewDistinguish.getVariableName()
                : "");
        if (StringUtils.isNotBlank(viewDistinguish.getVariableValue())) {
            try {
                // The returned list is not used, and the value appended next is read from the
                // entity after this call.
                DistinctionUtil.formatConditionsToDisplay(Collections.singletonList(viewDistinguish));
            } catch (IOException e) {
                // formatting failed, the unformatted value is used
            }
            // Each [/br] marker is removed from the value before it is appended.
            name.append(" - ").append(viewDistinguish.getVariableValue().replace("[/br]", ""));
        }
        if (StringUtils.isNotBlank(viewDistinguish.getViewVariableViewType())) {
            name.append(" - ").append(viewDistinguish.getViewVariableViewType());
        }
        if (StringUtils.isNotBlank(viewDistinguish.getViewVariableFormat())) {
            name.append(" - ").append(viewDistinguish.getViewVariableFormat());
        }
        if (StringUtils.isNotBlank(viewDistinguish.getColor())) {
            name.append(" - ").append(viewDistinguish.getColor());
        }
        return name.toString();
    }

    /**
     * Blank input is returned unchanged. Otherwise the placeholder is replaced and every backslash
     * becomes a slash, so with home C:\pw the path {plusworkflow.home}/distinguish/red.png
     * resolves to C:/pw/distinguish/red.png.
     */
    private static String resolvePath(String distinguishPath) {
        if (StringUtils.isNotBlank(distinguishPath)) {
            String path = distinguishPath
                .replace("{plusworkflow.home}", Environment.get("plusworkflow.home"));
            return path.replaceAll("\\\\", "/");
        }
        return distinguishPath;
    }
}
