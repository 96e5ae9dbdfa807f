/*
 * Turns substitutions into their transfer form and back. Export names both users by user name and
 * labels the DTO "substituted -> substitute", and the list form sorts by that label. It copies the
 * role only when one is set and turns the Joda dates into java.util.Date. Import fills only the
 * process id and the dates, leaving users and role empty on the new entity.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.structure.ConfigurationDtoPositionConverter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;

/**
 * Substitutions and their transfer form: the two users by user name, the process, the role and the
 * dates.
 */
public class ConfigurationDtoSubstitutionConverter {

    public static List<ConfigurationDtoSubstitution> convertToDto(List<Substitution> substitutions) {
        return substitutions.stream().map(ConfigurationDtoSubstitutionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoSubstitution convertToDto(Substitution substitution) {
        ConfigurationDtoSubstitution dto = new ConfigurationDtoSubstitution();
        // Both users must be set, since a null user makes these getters throw
        // NullPointerException.
        dto.setSubstituted(substitution.getSubstituted().getUserName());
        dto.setSubstitute(substitution.getSubstitute().getUserName());
        // For users "userA" and "userB" the label is "userA -> userB", the key that the list form
        // sorts on.
        dto.getMetadata().setDisplayValue(dto.getSubstituted() + " -> " + dto.getSubstitute());
        dto.setProcessDefId(substitution.getProcessDefId());
        if (substitution.getRole() != null) {
            dto.setRole(ConfigurationDtoPositionConverter.convertToDto(substitution.getRole()));
        }
        // toDate places the zone-less date-time in the JVM's default time zone, and fromDateFields
        // on import reads it back the same way; null stays null.
        dto.setStartDate(substitution.getStartDate() == null ? null : substitution.getStartDate().toDate());
        dto.setFinishDate(substitution.getFinishDate() == null ? null : substitution.getFinishDate().toDate());
        return dto;
    }

    /**
     * A new substitution with the process and the dates; the importer sets the users and the role.
     */
    public static Substitution convertToEntity(ConfigurationDtoSubstitution dto) {
        Substitution substitution = new Substitution();
        substitution.setProcessDefId(dto.getProcessDefId());
        substitution.setStartDate(dto.getStartDate() == null ? null : LocalDateTime.fromDateFields(dto.getStartDate()));
        substitution.setFinishDate(dto.getFinishDate() == null ? null : LocalDateTime.fromDateFields(dto.getFinishDate()));
        return substitution;
    }
}
