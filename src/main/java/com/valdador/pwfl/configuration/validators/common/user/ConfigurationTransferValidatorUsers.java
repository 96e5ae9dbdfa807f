/*
 * Checks users in a transferred configuration for references that point outside it: groups missing
 * from the group list, domains missing from the domain list, and positions missing from the
 * structure. validate calls the three checks in the order groups, domains, positions, and each
 * appends to one shared result list. Each check groups user names under the missing group name,
 * domain name or position symbol. It then adds one error per missing item, with the user names
 * sorted and joined with ", ".
 */
package com.valdador.pwfl.configuration.validators.common.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoStructureContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationTransferValidatorUsers implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // With no users container or an empty user list, the result is empty and the other
        // sections are never read.
        if (config.getUsers() != null) {
            List<ConfigurationDtoUser> users = config.getUsers().getList();

            if (users.size() > 0) {
                // Groups, domains and structure are each passed as they are, even when null; each
                // check then reports every reference of its kind as missing.
                validAllUserGroupsExist(users, config.getGroups(), errors);
                validAllUserDomainsExist(users, config.getDomains(), errors);
                validAllUserPositionsExist(users, config.getStructure(), errors);
            }
        }

        return errors;
    }

    private void validAllUserGroupsExist(List<ConfigurationDtoUser> userDtoList,
                                                                  ConfigurationDtoGroupsContainer groupsDto,
                                                                  List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> groupNotExistForUsers = new HashMap<>();

        for (ConfigurationDtoUser userDto : userDtoList) {
            // Users with no group container or an empty group list add nothing.
            if (userDto.getUserGroups() != null && CollectionUtils.isNotEmpty(userDto.getUserGroups().getList())) {
                userDto.getUserGroups().getList().forEach(groupDto -> {
                    // A group is found by List.contains, so by the group DTO's equals, and it is
                    // reported under its name; the same group across many users gives one error.
                    if (groupsDto==null || !groupsDto.getList().contains(groupDto)) {
                        groupNotExistForUsers
                                .computeIfAbsent(groupDto.getName(), k -> new HashSet<>())
                                .add(userDto.getUserName());
                    }
                });
            }
        }

        groupNotExistForUsers.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.USERS_GROUP_NOT_EXIST,
                    msg));
        });
    }

    private void validAllUserDomainsExist(List<ConfigurationDtoUser> users,
                                          ConfigurationDtoDomainsContainer domains,
                                          List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> domainsNotExistForUsers = new HashMap<>();

        for (ConfigurationDtoUser u : users) {
            // Only names containing a slash carry a domain; other users are not checked against
            // domains at all.
            if (u.getUserName().contains("/")) {
                // The domain is the text before the first slash; for example, "corp/jsmith" gives
                // "corp".
                String domain = u.getUserName().split("/")[0];

                // Domains match by exact, case-sensitive equality of domain name, so "Corp" would
                // not satisfy "corp"; a null domains container reports every slashed user.
                if (domains==null || domains.getList().stream().noneMatch(d -> d.getDomainName().equals(domain))) {
                    domainsNotExistForUsers
                            .computeIfAbsent(domain, k -> new HashSet<>())
                            .add(u.getUserName());
                }
            }
        }

        // One error per missing domain, in HashMap order, with the full user names sorted;
        // "corp/b" and "corp/a" become "corp/a, corp/b".
        domainsNotExistForUsers.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_DOMAIN_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.USERS_DOMAIN_NOT_EXIST,
                    msg));
        });
    }

    private void validAllUserPositionsExist(List<ConfigurationDtoUser> users,
                                            ConfigurationDtoStructureContainer structure,
                                            List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> posNotExistForUsers = new HashMap<>();

        for (ConfigurationDtoUser u : users) {
            if (u.getPositions() != null && CollectionUtils.isNotEmpty(u.getPositions().getList())) {
                u.getPositions().getList().forEach(p -> {
                    // A missing structure or positions container makes every user position count
                    // as missing; otherwise membership uses List.contains on the position DTO.
                    if (structure==null || structure.getPositions() == null || !structure.getPositions().getList().contains(p)) {
                        posNotExistForUsers
                                .computeIfAbsent(p.getSymbol(), k -> new HashSet<>())
                                .add(u.getUserName());
                    }
                });
            }
        }

        // The errors are keyed by position symbol, so two position DTOs with the same symbol that
        // are both missing share one error.
        posNotExistForUsers.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_POSITION_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.USERS_POSITION_NOT_EXIST,
                    msg));
        });
    }

}
