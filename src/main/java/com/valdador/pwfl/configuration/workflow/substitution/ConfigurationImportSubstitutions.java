/*
 * Imports substitutions from a transfer container inside one transaction. Nothing happens unless
 * the container is present, its metadata marks it selected and its list is non-empty. Each DTO is
 * converted to an entity, its role is looked up among existing roles, and its two users are
 * matched by user name among the users imported in the same run. Entries equal to an already
 * stored substitution are skipped, and only new ones are created and counted in the audit.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitutionsContainer;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportSubstitutions {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportSubstitutions.class);

    @Autowired
    private SubstitutionService substitutionService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private SubstitutionFinder substitutionFinder;

    /**
     * IllegalArgumentException is unchecked, so a missing user rolls back the whole import,
     * including substitutions already created earlier in the loop.
     */
    @Transactional
    public void importConfiguration(ConfigurationDtoSubstitutionsContainer substitutionContainer, List<User> importedUsers, ConfigurationTransferAudit importAudit) {
        // getMetadata() is called without a null check, so a non-null container must carry
        // metadata.
        if (substitutionContainer != null && substitutionContainer.getMetadata().isSelected() && CollectionUtils.isNotEmpty(substitutionContainer.getList())) {
            // Stored substitutions are loaded once before the loop, and entries created in this
            // loop are not added to the list. Two identical DTOs in one container are therefore
            // both created.
            List<Substitution> substitutionsInBase = substitutionFinder.getAll("role", "substitute", "substituted");
            for (ConfigurationDtoSubstitution substitutionDto : substitutionContainer.getList()) {
                Substitution substitution = ConfigurationDtoSubstitutionConverter.convertToEntity(substitutionDto);
                // A role is looked up only when the DTO names one. An unknown role skips just this
                // entry with a warning instead of failing the import.
                if (substitutionDto.getRole() != null) {
                    ConfigurationDtoRole dtoRole = substitutionDto.getRole();
                    Role role = roleService.getRole(dtoRole.getPackageId(), dtoRole.getProcessDefId(), dtoRole.getRoleId());
                    if (role == null) {
                        log.warn("Role {} defined for substitute does not exists", dtoRole.getMetadata().getDisplayValue());
                        continue;
                    }
                    substitution.setRole(role);
                }
                // Matching uses exact user names against importedUsers only, not users already in
                // the database, and the first match wins. A null substituted name never equals a
                // user name, so it ends in the exception below.
                Optional<User> substituted = importedUsers.stream().filter(u -> u.getUserName().equals(substitutionDto.getSubstituted())).findFirst();
                if (substituted.isPresent()) {
                    substitution.setSubstituted(substituted.get());
                } else {
                    // Unlike a missing role, a missing user is fatal: the exception leaves the
                    // loop and aborts the transaction.
                    throw new IllegalArgumentException("User " + substitutionDto.getSubstituted() + " not exist in imported users");
                }
                Optional<User> substitute = importedUsers.stream().filter(u -> u.getUserName().equals(substitutionDto.getSubstitute())).findFirst();
                if (substitute.isPresent()) {
                    substitution.setSubstitute(substitute.get());
                } else {
                    throw new IllegalArgumentException("User " + substitutionDto.getSubstitute() + " not exist in imported users");
                }
                // Deduplication compares field values rather than entity identity, so an imported
                // entry equal on every compared field to a stored one is not created again.
                Optional<Substitution> substitutionInBase = findSubstitutionInBase(substitutionsInBase, substitution);
                if (!substitutionInBase.isPresent()) {
                    substitutionService.createSubstitution(substitution);
                    log.trace("[CONFIG TRANSFER] Substitution {} in process {} created", substitutionDto, substitutionDto.getProcessDefId());
                    // The audit count grows only for newly created substitutions. Skipped
                    // duplicates and entries with unknown roles leave it unchanged.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.SUBSTITUTIONS);
                }
            }
        }
    }

    /**
     * A stored substitution matches when process definition id, start date, finish date,
     * substitute, substituted and role are all equal, with a null process id, finish date or role
     * matching only null. For example, a stored entry with no finish date does not match an
     * imported one that has a finish date, so the imported one is created. Start date, substitute
     * and substituted are compared without null handling, so stored records need them set.
     */
    private Optional<Substitution> findSubstitutionInBase(List<Substitution> substitutionsInBase, Substitution substitution) {
        return substitutionsInBase.stream().filter(s -> (s.getProcessDefId() == null ? substitution.getProcessDefId() == null : s.getProcessDefId().equals(substitution.getProcessDefId()))
                && s.getStartDate().equals(substitution.getStartDate())
                && (s.getFinishDate() == null ? substitution.getFinishDate() == null : s.getFinishDate().equals(substitution.getFinishDate()))
                && s.getSubstitute().equals(substitution.getSubstitute())
                && s.getSubstituted().equals(substitution.getSubstituted())
                && (s.getRole() == null ? substitution.getRole() == null : s.getRole().equals(substitution.getRole()))
        ).findAny();
    }
}
