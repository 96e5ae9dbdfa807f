/*
 * Exports every stored substitution as a transfer DTO. It loads all substitutions through the
 * finder with the role, substitute and substituted names passed along, converts them in one batch,
 * traces each result and returns the converted list.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportSubstitutions {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportSubstitutions.class);

    @Autowired
    private SubstitutionFinder substitutionFinder;

    public List<ConfigurationDtoSubstitution> exportConfiguration() {
        // The import side loads existing substitutions with these same three names before it
        // compares imported entries against them.
        List<Substitution> substitutions = substitutionFinder.getAll("role", "substitute", "substituted");
        List<ConfigurationDtoSubstitution> substitutionsDto = ConfigurationDtoSubstitutionConverter.convertToDto(substitutions);
        // Logging runs only at trace level and leaves the returned list untouched.
        substitutionsDto.forEach(substitution -> log.trace("[CONFIG TRANSFER] Substitution {} in process {} created", substitution, substitution.getProcessDefId()));
        return substitutionsDto;
    }
}
