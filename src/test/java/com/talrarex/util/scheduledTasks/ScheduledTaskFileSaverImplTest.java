/*
 * Tests that a result file saved through the file saver belongs to the history entry it was given.
 * The file must stay readable through the custom file service until the helper deletes the entry's
 * files, after which both the link and the stored file are gone. The context holds only the file,
 * result file and transaction beans this needs.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFile;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileDaoImpl;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.customfile.CustomFileServiceImpl;
import com.valdador.pwfl.customfile.dao.CustomFileDaoImpl;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ScheduledTaskFileSaverImplTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // Starts a context holding only the file DAOs and services, the result file helper and the
        // transaction wrapper.
        context = AdministrationTestContext.start(CustomFileDaoImpl.class, CustomFileServiceImpl.class,
                ScheduledTaskResultFileDaoImpl.class, ScheduledTaskResultFileHelper.class, TransactionWrapper.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aRunsResultFilesAreKeptWithItsHistoryUntilTheyAreDeleted() throws IOException {
        ScheduledTaskResultFileHelper helper = context.getBean(ScheduledTaskResultFileHelper.class);
        CustomFileService files = context.getBean(CustomFileService.class);
        // The history entry is saved in its own transaction, so it has an id that result files can
        // refer to.
        ScheduledTaskHistory history = AdministrationTestContext.transaction(context).execute(status -> {
            ScheduledTaskHistory entry = new ScheduledTaskHistory();
            context.getBean(SessionFactory.class).getCurrentSession().save(entry);
            return entry;
        });
        ScheduledTaskFileSaverImpl saver = new ScheduledTaskFileSaverImpl(history, files, helper, context.getBean(TransactionWrapper.class));

        saver.saveResultFile("report.csv", out -> out.write("a;b".getBytes(StandardCharsets.UTF_8)));
        // A saver built without a history entry still accepts the writer, but its file is not
        // counted among this entry's results.
        new ScheduledTaskFileSaverImpl(null, files, helper, context.getBean(TransactionWrapper.class))
                .saveResultFile("ignored.csv", out -> out.write(1));

        List<ScheduledTaskResultFile> results = helper.getResultFiles(history);
        // Exactly one file is listed: the CSV written for this entry.
        assertEquals(1, results.size());
        Long fileId = results.get(0).getFile().getId();
        try (InputStream in = files.getFile(fileId).openInputStream()) {
            assertEquals("a;b", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Deleting the entry's result files removes the link and also the stored file, so the file
        // service then returns null for its id.
        helper.deleteResultFilesFrom(history);
        assertTrue(helper.getResultFiles(history).isEmpty());
        assertNull(files.getFile(fileId));
    }
}
