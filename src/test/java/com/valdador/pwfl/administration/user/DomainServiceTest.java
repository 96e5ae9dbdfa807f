/*
 * Checks that DomainService offers two views of a domain saved through DomainDao. In the list,
 * each domain carries its id and name but no server address. Lookups by name and by id return the
 * address and port too.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DomainServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(DomainServiceImpl.class, DomainDaoImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void theDomainListNamesEachDomainWhileADomainByNameIsWhole() {
        Domain domain = new Domain();
        // The random name lets the test pick its domain out of the list among any others.
        domain.setDomainName("dom-" + UUID.randomUUID());
        domain.setDomainServerAdres("localhost");
        domain.setDomainServerPort(389L);
        AdministrationTestContext.transaction(context).executeWithoutResult(status -> context.getBean(DomainDao.class).save(domain));
        DomainService service = context.getBean(DomainService.class);

        Domain listed = service.getDomainList().stream()
                .filter(d -> d.getDomainName().equals(domain.getDomainName())).findFirst().orElseThrow();
        assertEquals(domain.getId(), listed.getId());
        assertNull(listed.getDomainServerAdres());
        assertEquals("localhost", service.getByName(domain.getDomainName()).getDomainServerAdres());
        // Comparing with the long literal 389L unboxes the port, so == compares values and not
        // references.
        assertTrue(service.getDomain(domain.getId()).getDomainServerPort() == 389L);
    }
}
