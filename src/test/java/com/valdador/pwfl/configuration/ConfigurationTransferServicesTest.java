package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The export of the system's configuration and its import into another system, through the
 * services of the root context as web.xml starts it.
 */
class ConfigurationTransferServicesTest {

    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = new XmlWebApplicationContext() {
            @Override
            public Resource[] getResources(String locationPattern) throws IOException {
                return Arrays.stream(super.getResources(locationPattern))
                        .filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
            }
        };
        root.setServletContext(new MockServletContext("file:src/main/webapp"));
        root.setConfigLocation("/WEB-INF/applicationContext.xml");
        root.refresh();
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /** The export bean gives back the part of the configuration that was chosen, pruned of what was not. */
    @Test
    void theExportGivesBackThePartChosen() {
        ConfigurationDtoRoot chosen = new ConfigurationDtoRoot();
        ConfigurationDtoGroup other = new ConfigurationDtoGroup("others");
        other.getMetadata().setSelected(false);
        chosen.getGroups().getList().addAll(List.of(new ConfigurationDtoGroup("clerks"), other));

        ConfigurationDtoRoot exported = root.getBean(ConfigurationExportService.class).exportConfiguration(chosen);

        assertEquals(List.of("clerks"), exported.getGroups().getList().stream().map(ConfigurationDtoGroup::getName).collect(Collectors.toList()));
        assertNull(exported.getUsers());
    }

    /** A selected user without a password needs the default one, and a user's group must come along: both stop the import before it writes anything. */
    @Test
    void anImportStopsBeforeWritingWhenAUserLacksAPasswordOrAGroup() {
        ConfigurationImportService service = new ConfigurationImportServiceImpl();
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoUser anna = new ConfigurationDtoUser("anna");
        anna.getUserGroups().getList().add(new ConfigurationDtoGroup("clerks"));
        config.getUsers().getList().add(anna);

        assertThrows(InvalidParameterException.class, () -> service.importConfiguration(config, " ", "clerks"));

        ConfigurationTransferValidationException invalid = assertThrows(ConfigurationTransferValidationException.class,
                () -> service.importConfigurationWithResults(config, "secret", "clerks"));
        assertEquals(root.getBean(MessageHelperBean.class).getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST",
                new Object[] {"clerks", "anna"}), invalid.getMessage());
    }
}
