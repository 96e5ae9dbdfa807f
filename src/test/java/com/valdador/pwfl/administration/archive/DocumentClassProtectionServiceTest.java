package com.valdador.pwfl.administration.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The rights of users and groups on a document class, through the service of the program's root
 * context: a group's rights on a class written and read back, and how the class's connection combines the
 * rights that apply to a user on one document.
 */
class DocumentClassProtectionServiceTest {

    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static XmlWebApplicationContext root;
    private static DocumentClassProtectionService service;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        service = root.getBean(DocumentClassProtectionService.class);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    @Test
    void aGroupsRightsOnAClassAreWrittenAndReadBackWithItsDetachRight() {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("h5-protected-" + RUN);
        String group = "h5-group-" + RUN;
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            root.getBean(SessionFactory.class).getCurrentSession().save(documentClass);
            root.getBean(SessionFactory.class).getCurrentSession().save(new UserGroup(group));
        });
        UpsertDocumentClassRightDto right = new UpsertDocumentClassRightDto();
        right.setResourceName(group);
        right.setGroup(true);
        right.setRightLevel(DocumentClassRightType.MODIFY);
        right.setCanPrint(true);
        right.setDocumentDetachType(DocumentDetachProtectionTypes.ONLY_ADDED_HERE);
        right.setLogicalConnection("AND");
        right.setConditions(new ArrayList<>());

        service.addDocumentClassRight(documentClass.getId(), right);

        DocumentClassRightInfo read = service.getDocumentClassRight(group, true, documentClass.getId());
        assertEquals(DocumentClassRightType.MODIFY, read.getRightLevel());
        assertTrue(read.isCanPrint());
        assertFalse(read.isCanShowByLink());
        assertEquals(DocumentDetachProtectionTypes.ONLY_ADDED_HERE, read.getDocumentDetachType());
        assertEquals(DocumentDetachProtectionTypes.DEFAULT, service.getDocumentClassRight(group + "-other", true, documentClass.getId()).getDocumentDetachType());
        assertThrows(IllegalArgumentException.class, () -> service.addDocumentClassRight(documentClass.getId(), right));
    }

    @Test
    void theClassesConnectionTakesTheLowestOrTheHighestRightThatApplies() {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("h5-connected-" + RUN);
        List<DocumentClassRightInfo> rights = List.of(right("anna", false, DocumentClassRightType.DELETE),
                right("accounts", true, DocumentClassRightType.MODIFY), right("piotr", false, DocumentClassRightType.READ));
        Set<UserGroup> groups = Set.of(new UserGroup("accounts"));

        documentClass.setLogicalConnection("AND");
        assertEquals(DocumentRightType.MODIFY, service.getDocumentRightForUser(documentClass, rights, 1L, "anna", groups));
        documentClass.setLogicalConnection("OR");
        assertEquals(DocumentRightType.DELETE, service.getDocumentRightForUser(documentClass, rights, 1L, "anna", groups));
        assertThrows(IllegalStateException.class, () -> service.getDocumentRightForUser(documentClass, rights, 1L, "jan", Set.of()));
    }

    private static DocumentClassRightInfo right(String resource, boolean group, DocumentClassRightType level) {
        DocumentClassRightInfo right = new DocumentClassRightInfo(1L, resource, group);
        right.setRightLevel(level);
        return right;
    }
}
