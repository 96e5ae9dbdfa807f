/*
 * Tests the protection service in a small annotation context that holds the service implementation
 * and two DAO implementations, against one document class saved before any test runs. One test
 * stores a user condition and a group condition for a random user. It reads them back by user, by
 * group and by class, then deletes by resource and checks that deleting an unknown id fails. The
 * other test stores a class connection twice under equal keys, expects the second write to win,
 * and then deletes it.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.util.exception.ServiceException;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The document protections of a class, as the service found by the component scan keeps them in
 * the database: per-user conditions and the per-class connection of those conditions.
 */
class DocumentProtectionServiceTest {

    /**
     * Static because the JUnit callbacks that fill and close them are static, so both tests share
     * one context, one service and one class.
     */
    private static AnnotationConfigApplicationContext context;
    private static DocumentProtectionService service;
    private static DocumentClass documentClass;

    @BeforeAll
    static void start() {
        // The context starts empty, the classes are registered, and then it is refreshed once;
        // getBean only works after the refresh.
        context = new AnnotationConfigApplicationContext();
        context.register(ArchiveTestContext.class, DocumentProtectionServiceImpl.class, DocumentProtectionDaoImpl.class,
                DocumentClassProtectionDaoImpl.class);
        context.refresh();
        service = context.getBean(DocumentProtectionService.class);
        documentClass = new DocumentClass();
        // A random suffix keeps this class's name apart from classes that other runs leave behind.
        documentClass.setName("invoices-" + UUID.randomUUID());
        // getCurrentSession needs a transaction bound to the thread, so the save runs inside the
        // template; the save also gives documentClass the id that both tests use.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(
                status -> context.getBean(SessionFactory.class).getCurrentSession().save(documentClass));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void keepsTheConditionsOfAUserAndDeletesThemByResource() {
        String user = "user-" + UUID.randomUUID();
        // A user protection (isGroup false) with a condition text, and below it a group protection
        // with no condition, both under the same userId.
        service.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(user)
                .isGroup(false).conditionType("COMPAREVALUES").condition("idx0001 = 'a'").build());
        service.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(user)
                .isGroup(true).conditionType("USERPROCESS").build());

        // The user lookup with isGroup false should match only the first protection, so get(0) is
        // that one.
        assertEquals("idx0001 = 'a'", service.getDocumentProtectionForUser(user, false, documentClass.getId()).get(0).getCondition());
        // The group lookup finds only the entry stored with isGroup true.
        assertEquals(1, service.getDocumentProtectionForGroup(user, documentClass.getId()).size());
        // Filtering by this user limits the count to this test's two rows among everything held
        // for the class.
        assertEquals(2, service.getDocumentProtection(documentClass.getId()).stream().filter(p -> user.equals(p.getUserId())).count());

        // Only the non-group row matches (user, false), so one row is deleted and the group row
        // stays.
        assertEquals(1, service.deleteByResource(user, false));
        assertEquals(0, service.getDocumentProtectionForUser(user, false, documentClass.getId()).size());
        // An id that names no protection raises ServiceException instead of doing nothing.
        assertThrows(ServiceException.class, () -> service.deleteDocumentProtection(-1L));
    }

    @Test
    void upsertsTheConnectionOfAClassForAResource() {
        String group = "group-" + UUID.randomUUID();
        // The key is the class id, the group flag and the group name.
        DocumentClassProtectionPk pk = new DocumentClassProtectionPk(documentClass.getId(), true, group);
        service.createDocumentClassProtection(DocumentClassProtection.builder().pk(pk).logicalConnection("AND").build());
        // The key is built separately but with equal fields, so this call should overwrite the
        // stored row's connection.
        service.createDocumentClassProtection(DocumentClassProtection.builder()
                .pk(new DocumentClassProtectionPk(documentClass.getId(), true, group)).logicalConnection("OR").build());

        assertEquals("OR", service.getDocumentClassProtection(group, true, documentClass.getId()).getLogicalConnection());
        service.deleteDocumentClassProtection(group, true, documentClass.getId());
        // Deleting by the three parts and then looking up by the key object shows that both
        // address the same row.
        assertNull(service.getDocumentClassProtection(pk));
    }
}
