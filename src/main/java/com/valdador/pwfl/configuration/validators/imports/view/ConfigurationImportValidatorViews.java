/*
 * Checks that every private view in an imported configuration has an owner who already exists in
 * the user store or is imported alongside it. validate runs the check only when the views section
 * has a non-empty private list. The check loads all stored users once and groups failing views by
 * owner name. It then adds one error per missing owner to the shared result list.
 */
package com.valdador.pwfl.configuration.validators.imports.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewsPrivateContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationImportValidatorViews implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getViews() != null) {
            ConfigurationDtoViewsPrivateContainer privateViews = config.getViews().getPrivateViews();
            if (privateViews != null && privateViews.getList().size() > 0) {
                validAllPrivateViewsUsersExist(privateViews.getList(), config.getUsers(), errors);
            }
        }
        return errors;
    }

    private void validAllPrivateViewsUsersExist(List<ConfigurationDtoView> privateViews,
            ConfigurationDtoUsersContainer users,
            List<ConfigurationTransferValidationResult> errors) {
        // The HashSet drops repeated view names for an owner. Errors follow HashMap iteration
        // order, which is not fixed.
        Map<String, Set<String>> usersNotExistForViews = new HashMap<>();
        UserFinder uf = FinderFactory.getUserFinder();
        List<User> usersInBase = uf.getAll(new String[0]);

        // a view's owner must exist either in the database or among the imported users
        for (ConfigurationDtoView v : privateViews) {
            // User names must match exactly. A null user container counts as no imported users, so
            // only stored users can satisfy the owner.
            if (usersInBase.stream().noneMatch(u -> u.getUserName().equals(v.getUserName())) &&
                    (users == null || users.getList().stream().noneMatch(u -> u.getUserName().equals(v.getUserName())))) {
                usersNotExistForViews.computeIfAbsent(v.getUserName(), k -> new HashSet<>()).add(v.getViewName());
            }
        }

        usersNotExistForViews.forEach((userName, viewNames) -> {
            // Example: views Sales and Costs owned by bob, and Home owned by ann, with ann stored
            // and bob absent. This gives one error with arguments "bob" and "Costs, Sales",
            // because the names are sorted.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PRIVATE_VIEWS_USER_NOT_EXIST", new Object[]{userName, viewNames.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.PRIVATE_VIEWS_USER_NOT_EXIST, msg));
        });
    }
}
