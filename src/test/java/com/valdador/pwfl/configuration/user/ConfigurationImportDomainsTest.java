/*
 * Imports two domains, one whose name is already stored and one new, in a single transaction that
 * is rolled back. Afterwards it checks the returned domains, the stored rows and the audit.
 */
package com.valdador.pwfl.configuration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDaoImpl;
import com.valdador.pwfl.administration.user.DomainServiceImpl;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.dashboard.persistence.DashboardDaoTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class ConfigurationImportDomainsTest {

    /** A domain that is not stored is created and audited; a stored one of the same name is kept as it is. */
    @Test
    void newDomainsAreCreatedAndStoredOnesKept() {
        // Try-with-resources closes the context when the test ends, even on failure.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DashboardDaoTest.DashboardTestContext.class,
                DomainDaoImpl.class, DomainServiceImpl.class, ConfigurationImportDomains.class)) {
            new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                Session session = context.getBean(SessionFactory.class).getCurrentSession();
                Domain stored = new Domain();
                stored.setDomainName("stored-" + UUID.randomUUID());
                stored.setDomainServerAdres("ldap.stored");
                session.save(stored);
                // Same name as the stored domain but a different server address, which the import
                // must not copy onto the stored row.
                ConfigurationDtoDomain same = new ConfigurationDtoDomain(stored.getDomainName());
                same.setDomainServerAddress("ldap.other");
                ConfigurationDtoDomain fresh = new ConfigurationDtoDomain("fresh-" + UUID.randomUUID());
                fresh.setDomainServerAddress("ldap.fresh");
                fresh.setDomainServerPort(636L);
                ConfigurationTransferAudit audit = new ConfigurationTransferAudit();

                // The result is read by index below, so it is expected in input order: the kept
                // domain first, then the new one.
                List<Domain> imported = context.getBean(ConfigurationImportDomains.class).importConfiguration(List.of(same, fresh), audit);

                assertEquals(stored.getId(), imported.get(0).getId());
                // Read back from the session: the stored address is unchanged.
                assertEquals("ldap.stored", session.get(Domain.class, stored.getId()).getDomainServerAdres());
                // The new domain is stored with the port given in its DTO.
                assertEquals(636L, session.get(Domain.class, imported.get(1).getId()).getDomainServerPort());
                // Only the new domain's name is audited; the kept one adds nothing, so the whole
                // parameter map has one entry.
                assertEquals(Map.of("DOMAINS", fresh.getDomainName()), audit.getParameters());
                // Rollback removes both domains from the shared database.
                status.setRollbackOnly();
            });
        }
    }
}
