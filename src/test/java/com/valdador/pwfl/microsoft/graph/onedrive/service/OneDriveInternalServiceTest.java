/*
 * Builds the root context inside the test and closes it in finally, even when an assertion fails.
 * One transaction saves two users with random names, only anna having an e-mail address, plus a
 * WfFile; the returned object is then used outside that transaction. The service is first asked
 * about the file while it has no OneDrive item id. Then the id is set on that object and a WRITE
 * grant for anna's address is saved, after which the grants, the links and the lookup by user name
 * are checked.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.microsoft.graph.onedrive.dao.OneDriveItemGrantDao;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;

import java.util.List;
import java.util.UUID;

import javax.naming.NoPermissionException;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The OneDrive side of archive files, through the root context's service: the link to a file is
 * given only to a user with a grant to his e-mail address, and a file that is not on OneDrive has
 * neither a link nor grants to remove.
 */
class OneDriveInternalServiceTest {

    @Test
    void onlyAUserWithAGrantGetsTheLinkOfAFileOnOneDrive() {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            // One random suffix for user names, e-mail address and file name, so repeated runs in
            // the shared database do not collide.
            String id = UUID.randomUUID().toString();
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            WfFile file = transaction.execute(status -> {
                User anna = new User("anna-" + id, "secret");
                anna.setEmail("anna-" + id + "@example.com");
                root.getBean(UserDao.class).save(anna);
                root.getBean(UserDao.class).save(new User("bob-" + id, "secret"));
                WfFile created = new WfFile();
                created.setFileName("contract-" + id + ".docx");
                root.getBean(SessionFactory.class).getCurrentSession().save(created);
                return created;
            });
            OneDriveInternalService oneDrive = root.getBean(OneDriveInternalService.class);
            // Without an item id, even anna gets a ServiceException, and removing grants fails
            // with OneDriveFileNotExistsException.
            assertThrows(ServiceException.class, () -> oneDrive.generateLinkToOneDriveFile(file, "anna-" + id));
            assertThrows(OneDriveFileNotExistsException.class, () -> oneDrive.removeGrantsFromOneDriveFile(file));

            // Set only on the object in memory, after its transaction has ended. The service calls
            // below receive this same object.
            file.setOneDriveItemId("item-" + id);
            transaction.executeWithoutResult(status -> root.getBean(OneDriveItemGrantDao.class).save(OneDriveItemGrant.builder()
                    .file(file).email("anna-" + id + "@example.com").type(OneDriveItemGrantType.WRITE).requireSignInToView(true).build()));

            assertEquals(List.of("anna-" + id + "@example.com"),
                    oneDrive.getGrantsFromOneDriveFile(file).stream().map(grant -> grant.getEmail()).toList());
            // bob has neither a grant nor an e-mail address, so his link is refused with
            // NoPermissionException.
            assertThrows(NoPermissionException.class, () -> oneDrive.generateLinkToOneDriveFile(file, "bob-" + id));
            // The DAO finds anna's grant by her user name and matches it to the grant's e-mail
            // address.
            assertEquals("anna-" + id + "@example.com", root.getBean(OneDriveItemGrantDao.class)
                    .getByFileAndUser(file, "anna-" + id).orElseThrow().getEmail());
        } finally {
            root.close();
        }
    }
}
