/*
 * Integration test of the Drive grant DAO against the database described by database-context.xml.
 * The class-wide Spring context is opened once before the tests and closed after them, and each
 * test fetches the DAO bean from it. The test first saves a new WfFile in its own Hibernate
 * transaction, then makes a fixed series of DAO calls on that file. Each assertion checks the rows
 * left by the calls before it, so the order of the calls is part of what is tested.
 */
package com.valdador.pwfl.google.drive.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The grants on a file shared to Google Drive: one row per file and user, reactivated when given
 * again; the link grant outlives the users' deactivation.
 */
class GoogleDriveFileGrandDaoTest {

	/**
	 * Spring configuration holding only the database beans from the XML, transaction management
	 * and the DAO implementation, so the DAO can be fetched by its interface.
	 */
	@Configuration
	@EnableTransactionManagement
	@ImportResource("classpath:database-context.xml")
	@Import(GoogleDriveFileGrandDaoImpl.class)
	static class Context {
	}

	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Context.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void grantsAreGivenAgainOnTheSameRowAndTheLinkGrantStaysActive() {
		GoogleDriveFileGrandDao dao = context.getBean(GoogleDriveFileGrandDao.class);
		WfFile file = TransactionWrapper.get().doInHibernateTransaction(session -> {
			WfFile created = new WfFile();
			// The nanoTime suffix gives each run a different file name.
			created.setFileName("drive-" + System.nanoTime() + ".pdf");
			session.save(created);
			return created;
		});
		List<GoogleDriveFileGrantDto> grants = List.of(new GoogleDriveFileGrantDto("anna@example.com", GoogleDriveFileGrantType.READ));
		dao.addGrantsForFile(file, grants);
		dao.addAnyoneGrantForFile(file);
		// Deactivation comes after both grants exist, so one call shows which grants it turns off
		// and which it leaves active.
		dao.deactivateFileGrants(file);

		assertFalse(dao.getByFileAndEmail(file, "anna@example.com").get().getActive());
		assertTrue(dao.getAnyoneGrantForFile(file).get().getActive());

		// Giving the same grant again must reactivate the existing row. The count stays at 2 (the
		// user's row plus the link row) rather than growing to 3.
		dao.addGrantsForFile(file, grants);
		assertEquals(2, dao.getByFile(file).size());
		assertTrue(dao.getGrantsOtherThanAnyoneForFile(file).stream().allMatch(GoogleDriveFileGrant::getActive));

		// Removing the link grant deletes its row, so the count drops from 2 to 1.
		dao.removeFileAnyoneGrant(file);
		assertEquals(1, dao.getByFile(file).size());
	}
}
