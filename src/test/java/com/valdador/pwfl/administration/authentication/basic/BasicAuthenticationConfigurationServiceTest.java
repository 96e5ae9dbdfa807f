/*
 * Tests the basic authentication configuration service through the administration test context.
 * Each save is keyed by a given id: a repeated id and a null id are refused. getAll returns rows
 * ordered by the sorter passed to it.
 */
package com.valdador.pwfl.administration.authentication.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class BasicAuthenticationConfigurationServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // The context is built once for the class, with the DAO, the service implementation and
        // the message helper registered.
        context = AdministrationTestContext.start(BasicAuthenticationConfigurationDaoImpl.class,
                BasicAuthenticationConfigurationServiceImpl.class, MessageHelperBean.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds a configuration with only its id set.
     */
    private static BasicAuthenticationConfiguration configuration(String id) {
        BasicAuthenticationConfiguration configuration = new BasicAuthenticationConfiguration();
        configuration.setId(id);
        return configuration;
    }

    @Test
    void savesUnderAGivenIdOnceAndListsInTheSortersOrder() {
        BasicAuthenticationConfigurationService service = context.getBean(BasicAuthenticationConfigurationService.class);
        // A random prefix separates this run's rows from any already in the table.
        String prefix = "ba-" + UUID.randomUUID();
        service.save(configuration(prefix + "-a"));
        service.save(configuration(prefix + "-b"));

        // Saving the same id again is refused, and so is a null id.
        assertThrows(BasicAuthenticationConfigurationException.class, () -> service.save(configuration(prefix + "-a")));
        assertThrows(BasicAuthenticationConfigurationException.class, () -> service.save(configuration(null)));
        // Sorting is by id, descending, and only ids with this run's prefix are kept, so "-b" must
        // come before "-a".
        List<String> ids = service.getAll(new Sorter("id", SortDirection.DESC)).stream().map(BasicAuthenticationConfiguration::getId)
                .filter(id -> id.startsWith(prefix)).toList();
        assertEquals(List.of(prefix + "-b", prefix + "-a"), ids);
    }
}
