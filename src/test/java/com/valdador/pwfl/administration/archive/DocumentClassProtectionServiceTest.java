/*
 * Tests the document class protection service obtained from the application's root context,
 * against a real database and a temporary archive device. Each run suffixes its names with a short
 * random string so data from earlier runs does not interfere. Rights in the second and third tests
 * are built in memory and passed straight to getDocumentRightForUser. The first test persists its
 * class and group and goes through the add, get and update calls. The third test stores a real
 * document, so that a condition on an index value can be evaluated against it.
 */
package com.valdador.pwfl.administration.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The rights of users and groups on a document class, through the service of the program's root
 * context: a group's rights on a class written, read back and replaced, and how the class's connection combines the
 * rights that apply to a user on one document.
 */
class DocumentClassProtectionServiceTest {

    /**
     * The first 8 characters of a random UUID, appended to class, group, device and directory
     * names, e.g. "h5-protected-" plus this value.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static XmlWebApplicationContext root;
    private static DocumentClassProtectionService service;

    @BeforeAll
    static void start() {
        // The whole root context from applicationContext.xml is started once for the class and
        // closed after all tests.
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        service = root.getBean(DocumentClassProtectionService.class);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    @Test
    void aGroupsRightsOnAClassAreWrittenReadBackWithItsDetachRightAndReplacedOnUpdate() {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("h5-protected-" + RUN);
        String group = "h5-group-" + RUN;
        // Saves the class and the group in one transaction, which gives the class its generated id
        // and makes the group exist before a right names it.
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
        // canShowByLink was never set on the DTO, so it reads back false.
        assertFalse(read.isCanShowByLink());
        assertEquals(DocumentDetachProtectionTypes.ONLY_ADDED_HERE, read.getDocumentDetachType());
        // A group holding no right on the class still gets an answer, with the DEFAULT detach
        // type.
        assertEquals(DocumentDetachProtectionTypes.DEFAULT, service.getDocumentClassRight(group + "-other", true, documentClass.getId()).getDocumentDetachType());
        // Adding a right for the same group on the same class a second time is refused.
        assertThrows(IllegalArgumentException.class, () -> service.addDocumentClassRight(documentClass.getId(), right));

        right.setRightLevel(DocumentClassRightType.READ);
        right.setCanPrint(false);
        // The update replaces the stored level and print flag, as the reads below show.
        service.updateDocumentClassRight(documentClass.getId(), right);
        DocumentClassRightInfo updated = service.getDocumentClassRight(group, true, documentClass.getId());
        assertEquals(DocumentClassRightType.READ, updated.getRightLevel());
        assertFalse(updated.isCanPrint());
    }

    @Test
    void theClassesConnectionTakesTheLowestOrTheHighestRightThatApplies() {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("h5-connected-" + RUN);
        // anna holds DELETE as a user and belongs to accounts, which holds MODIFY; piotr's READ
        // does not apply to her.
        List<DocumentClassRightInfo> rights = List.of(right("anna", false, DocumentClassRightType.DELETE),
                right("accounts", true, DocumentClassRightType.MODIFY), right("piotr", false, DocumentClassRightType.READ));
        Set<UserGroup> groups = Set.of(new UserGroup("accounts"));

        documentClass.setLogicalConnection("AND");
        // With AND, the rights applying to anna are DELETE and MODIFY, and the lower, MODIFY,
        // wins; with OR the higher, DELETE, wins.
        assertEquals(DocumentRightType.MODIFY, service.getDocumentRightForUser(documentClass, rights, 1L, "anna", groups));
        documentClass.setLogicalConnection("OR");
        assertEquals(DocumentRightType.DELETE, service.getDocumentRightForUser(documentClass, rights, 1L, "anna", groups));
        // jan has no user right and no groups, so no right applies and the call throws.
        assertThrows(IllegalStateException.class, () -> service.getDocumentRightForUser(documentClass, rights, 1L, "jan", Set.of()));
    }

    @Test
    void aConditionOnAnIndexValueReadsTheOperatorAfterTheIndexNameAndTheLikeTextLiterally(@TempDir Path dir) throws Exception {
        Device device = new Device();
        device.setDeviceName("h56-device-" + RUN);
        // The device path is the temporary directory followed by a trailing slash.
        device.setDevicePath(dir.toString() + "/");
        device.setDeviceSize(1000L);
        root.getBean(ArchiveStorageService.class).createDevice(device);
        Directory directory = new Directory();
        directory.setDirectoryName("h56-dir-" + RUN);
        directory.setDirectorySize(100L);
        directory.setDirectoryThreshold(90L);
        directory.setDevice(device);
        root.getBean(ArchiveStorageService.class).createDirectory(directory);
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("h56-conditions-" + RUN);
        documentClass.setDirectory(directory);
        root.getBean(DocumentClassService.class).createDocumentClass(documentClass);
        DocumentClassIndex number = DocumentClassIndex.builder().name("Number in register").type(IndexType.STRING).build();
        // The index gets its id here, which keys its value in the document definition.
        root.getBean(DocumentClassService.class).addIndexToDocumentClass(documentClass.getId(), number);
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(documentClass.getId());
        definition.setFileName("invoice.txt");
        definition.setUserName("admin");
        definition.setIndexes(Map.of(number.getId(), "FV(1)/2026"));
        definition.setInputStream(new ByteArrayInputStream("invoice".getBytes(StandardCharsets.UTF_8)));
        // Adding the document stores a real file whose index value the condition is checked
        // against.
        Long fileId = root.getBean(DocumentService.class).addDocument(definition).getFile().getId();
        DocumentClassRightInfo right = right("anna", false, DocumentClassRightType.MODIFY);
        // The expression as the rights screen shows it, with the index's name in place of its column.
        right.setConditions(List.of(DocumentRightConditionDto.builder().type(DocumentAuthorizationConditionType.COMPAREVALUES)
                .indexId(number.getId()).expression("Number in register LIKE 'FV(1)%'").build()));
        // With AND and a single right, the result is that right's level only if its condition
        // holds.
        documentClass.setLogicalConnection("AND");

        // "FV(1)/2026" begins with "FV(1)", so MODIFY comes back only if the condition finds the
        // index by its name, which contains spaces, and matches the parentheses as plain
        // characters.
        assertEquals(DocumentRightType.MODIFY, service.getDocumentRightForUser(documentClass, List.of(right), fileId, "anna", Set.of()));
    }

    /**
     * Every right built here has id 1, and only its level set; the other fields keep their
     * defaults.
     */
    private static DocumentClassRightInfo right(String resource, boolean group, DocumentClassRightType level) {
        DocumentClassRightInfo right = new DocumentClassRightInfo(1L, resource, group);
        right.setRightLevel(level);
        return right;
    }
}
