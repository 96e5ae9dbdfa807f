/*
 * Checks, before favourites are imported, that every view referenced by a favourites set element
 * in the incoming configuration will be available. Only elements of type "myview" are checked. A
 * view counts as available if the same configuration selects it for the same user or for "admin",
 * or if any view of that name already exists in the base. Each missing view yields one localized
 * error result, and the results from all sets are flattened into a single list. Base views are
 * fetched once per validate call and shared by every check.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportValidatorFavourites implements ConfigurationElementTransferValidator {

    private final ViewService viewService;
    private final MessageHelperBean messageHelper;

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ViewDto> viewsInBase = viewService.getViews(ViewFetchType.ALL);

        // A set with no view elements contributes nothing, and an empty result list means the
        // favourites part passed.
        return config.getFavourites().getList().stream().flatMap(set -> validateSet(config, set, viewsInBase).stream())
                .toList();
    }

    private List<ConfigurationElementTransferValidatorResult> validateSet(ConfigurationDtoRoot config, ConfigurationDtoSet set, List<ViewDto> viewsInBase) {
        return set.getElements().getList().stream()
                .filter(this::isViewElement)
                .map(element -> validateElement(config, set, element, viewsInBase))
                .flatMap(Collection::stream)
                .toList();
    }

    private boolean isViewElement(ConfigurationDtoElement element) {
        return "myview".equals(element.getType());
    }

    private List<ConfigurationElementTransferValidatorResult> validateElement(ConfigurationDtoRoot config, ConfigurationDtoSet set,
                                                                              ConfigurationDtoElement element, List<ViewDto> viewsInBase) {
        // Throws PluginsException when the parameter does not split into exactly two parts. That
        // stops the whole validation instead of adding an error result.
        String[] parts = parseViewParameter(element);
        String viewName = parts[0];
        String userName = parts[1];

        if (viewExists(config, viewsInBase, viewName, userName)) return List.of();

        // The message receives view name, user name and set name, in that order, as its arguments.
        String errorMessage = messageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_SET_VIEW_NOT_EXIST", new Object[]{viewName, userName, set.getName()});
        return List.of(ConfigurationElementTransferValidatorResult.error(errorMessage));
    }

    private boolean viewExists(ConfigurationDtoRoot config, List<ViewDto> viewsInBase, String viewName, String userName) {
        // The configuration check needs both a name match and a user match, with "admin" also
        // accepted as owner. The base check compares names only, so a same-named view owned by
        // anyone passes.
        return existsInConfig(config, viewName, userName) || existsInBase(viewsInBase, viewName);
    }

    private static boolean existsInBase(List<ViewDto> viewsInBase, String viewName) {
        return viewsInBase.stream().anyMatch( view -> Objects.equals(view.getName(), viewName));
    }

    private static boolean existsInConfig(ConfigurationDtoRoot config, String viewName, String userName) {
        return config.getSelectedViews().stream()
                .anyMatch( view -> Objects.equals(view.getViewName(), viewName)
                && (Objects.equals(view.getUserName(), userName) || "admin".equals(view.getUserName())));
    }

    private static String[] parseViewParameter(ConfigurationDtoElement element) {
        String[] parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
        if (parts.length != 2) {
            throw new PluginsException("Wrong view id " + element.getParameter() + " in set element " + element.getName());
        }

        return parts;
    }

}
