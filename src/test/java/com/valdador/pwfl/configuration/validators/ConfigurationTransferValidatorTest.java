/*
 * Runs the import and export validators directly on configurations built in memory, with a small
 * context that holds the message helper for the whole class. One helper builds a consistent
 * configuration of a group, a domain, an org unit, a position and a user referring to them. Each
 * test alters a fresh copy to cause known errors. The validators return an object with a success
 * flag and a list of errors, and each test compares the error types it reports.
 */
package com.valdador.pwfl.configuration.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.exports.ConfigurationExportValidator;
import com.valdador.pwfl.configuration.validators.imports.ConfigurationImportValidator;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The checks of a configuration before it is imported or exported, run as the transfer services
 * run them: through the validator that lists them.
 */
class ConfigurationTransferValidatorTest {

    /**
     * Started once before the tests and closed after them.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startMessages() {
        context = new AnnotationConfigApplicationContext(SpringContext.class, MessageHelperBean.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** Users, their group, domain and position as another system exports them: each a separate node. */
    private static ConfigurationDtoRoot config() {
        // Every reference is a new object carrying only the key, so the validators are expected to
        // match references by name or symbol, not by identity.
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        config.getGroups().getList().add(new ConfigurationDtoGroup("clerks"));
        config.getDomains().getList().add(new ConfigurationDtoDomain("corp"));
        ConfigurationDtoOrgUnit unit = new ConfigurationDtoOrgUnit("OU1", "Office");
        config.getStructure().getOrgunits().getList().add(unit);
        ConfigurationDtoPosition position = new ConfigurationDtoPosition("P1", "Clerk");
        position.setOrganizationalUnit(new ConfigurationDtoOrgUnit("OU1", "Office"));
        config.getStructure().getPositions().getList().add(position);
        // The part before the slash, corp, matches the stored domain; other/bob below names a
        // domain that is absent.
        ConfigurationDtoUser user = new ConfigurationDtoUser("corp/anna");
        user.getUserGroups().getList().add(new ConfigurationDtoGroup("clerks"));
        user.getPositions().getList().add(new ConfigurationDtoPosition("P1", "Clerk"));
        config.getUsers().getList().add(user);
        return config;
    }

    /**
     * Keeps only the error types, in the order the validator reported them.
     */
    private static List<ConfigurationTransferValidationErrorType> types(ConfigurationTransferValidatorBase validator) {
        return validator.getErrors().stream().map(ConfigurationTransferValidationResult::getErrorType).collect(Collectors.toList());
    }

    @Test
    void importAcceptsAConsistentConfigurationAndReportsEachFault() {
        // The unaltered configuration passes, so each error below comes from one alteration.
        assertTrue(new ConfigurationImportValidator().validate(config()).success());

        ConfigurationDtoRoot config = config();
        // A second user with the same name causes USERS_DUPLICATE.
        config.getUsers().getList().add(new ConfigurationDtoUser("corp/anna"));
        // bob's domain other and his group guests both do not exist, causing one error each; he
        // has no positions, so no position error.
        ConfigurationDtoUser stranger = new ConfigurationDtoUser("other/bob");
        stranger.getUserGroups().getList().add(new ConfigurationDtoGroup("guests"));
        config.getUsers().getList().add(stranger);
        // A second group named clerks causes GROUPS_DUPLICATE.
        config.getGroups().getList().add(new ConfigurationDtoGroup("clerks"));

        ConfigurationTransferValidatorBase validator = new ConfigurationImportValidator().validate(config);
        assertFalse(validator.success());
        List<ConfigurationTransferValidationErrorType> types = types(validator);
        assertTrue(types.contains(ConfigurationTransferValidationErrorType.USERS_DUPLICATE), types.toString());
        assertTrue(types.contains(ConfigurationTransferValidationErrorType.GROUPS_DUPLICATE), types.toString());
        assertTrue(types.contains(ConfigurationTransferValidationErrorType.USERS_GROUP_NOT_EXIST), types.toString());
        assertTrue(types.contains(ConfigurationTransferValidationErrorType.USERS_DOMAIN_NOT_EXIST), types.toString());
        // Exactly four errors, so each alteration is reported once and nothing else is flagged.
        assertEquals(4, types.size(), types.toString());
    }

    @Test
    void exportRejectsPositionsThatPointOutsideTheStructure() {
        ConfigurationDtoRoot config = config();
        // Both the higher position P9 and the org unit OU9 are absent from the structure.
        ConfigurationDtoPosition chief = new ConfigurationDtoPosition("P2", "Chief");
        chief.setHigherPosition(new ConfigurationDtoPosition("P9", "Gone"));
        chief.setOrganizationalUnit(new ConfigurationDtoOrgUnit("OU9", "Gone"));
        config.getStructure().getPositions().getList().add(chief);

        ConfigurationTransferValidatorBase validator = new ConfigurationExportValidator().validate(config);
        // Comparing lists also checks order: the org unit error is expected before the higher
        // position error.
        assertEquals(List.of(ConfigurationTransferValidationErrorType.POSITIONS_ORG_UNIT_NOT_EXIST,
                ConfigurationTransferValidationErrorType.POSITIONS_HIGHER_POS_NOT_EXIST), types(validator));
        // the export service throws the errors together, one message a line
        assertEquals(2, new ConfigurationTransferValidationException(validator.getErrors()).getMessage().split("\n").length);
    }

    @Test
    void usersWithoutStructureOrGroupsMissEveryReference() {
        ConfigurationDtoRoot config = config();
        // With the sections set to null, the validator is expected to treat them as empty rather
        // than throw, so anna's group, domain and position each become one missing reference,
        // reported in that order.
        config.setStructure(null);
        config.setGroups(null);
        config.setDomains(null);
        assertEquals(List.of(ConfigurationTransferValidationErrorType.USERS_GROUP_NOT_EXIST,
                ConfigurationTransferValidationErrorType.USERS_DOMAIN_NOT_EXIST,
                ConfigurationTransferValidationErrorType.USERS_POSITION_NOT_EXIST),
                types(new ConfigurationExportValidator().validate(config)));
    }
}
