package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The configuration import of another system's export.
 */
class ConfigurationImportServiceTest {

    /** A selected user without a password needs the default one, and a user's group must come along: both stop the import before it writes anything. */
    @Test
    void anImportStopsBeforeWritingWhenAUserLacksAPasswordOrAGroup() {
        try (AnnotationConfigApplicationContext messages = new AnnotationConfigApplicationContext(SpringContext.class, MessageHelperBean.class)) {
            ConfigurationImportService service = new ConfigurationImportServiceImpl();
            ConfigurationDtoRoot config = new ConfigurationDtoRoot();
            ConfigurationDtoUser anna = new ConfigurationDtoUser("anna");
            anna.getUserGroups().getList().add(new ConfigurationDtoGroup("clerks"));
            config.getUsers().getList().add(anna);

            assertThrows(InvalidParameterException.class, () -> service.importConfiguration(config, " ", "clerks"));

            ConfigurationTransferValidationException invalid = assertThrows(ConfigurationTransferValidationException.class,
                    () -> service.importConfigurationWithResults(config, "secret", "clerks"));
            assertEquals(messages.getBean(MessageHelperBean.class).getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST",
                    new Object[] {"clerks", "anna"}), invalid.getMessage());
        }
    }
}
