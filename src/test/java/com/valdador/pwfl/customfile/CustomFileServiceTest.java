/*
 * Points the home directory system property at a temporary folder and starts a small Spring
 * context with the custom file DAO and service. It then follows one file from creation by name,
 * through writing and reading it as a component file, to deletion. The property is set before the
 * context starts, because the service resolves its folder under the home. It is restored
 * afterwards so later tests see the value they had.
 */
package com.valdador.pwfl.customfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.customfile.dao.CustomFileDaoImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A custom file as a scheduled task's result uses it: registered by name, written and read on
 * disk under the home directory, handed on as a component file, and deleted with its content.
 */
class CustomFileServiceTest {

    @TempDir
    Path home;

    @Test
    void keepsTheContentOfACustomFileUntilItIsDeleted() throws Exception {
        // setProperty returns the earlier value, or null if there was none, and the finally block
        // restores or clears the property from it.
        String previousHome = System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ArchiveTestContext.class,
                CustomFileDaoImpl.class, CustomFileServiceImpl.class)) {
            CustomFileService service = context.getBean(CustomFileService.class);
            Long id = service.createNewFile("result.csv");
            CustomFile file = service.getFile(id);
            try (OutputStream out = file.openOutputStream()) {
                out.write("a;b".getBytes(StandardCharsets.UTF_8));
            }
            // The file is looked up again once the output stream is closed. The size of 3 is the
            // byte length of "a;b" in UTF-8.
            ComponentFileImpl component = new ComponentFileImpl(service.getFile(id));
            assertEquals("result.csv", component.getFileName());
            assertEquals(3, component.getFileSize());
            try (InputStream in = component.openInputStream()) {
                assertEquals("a;b", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Path directory = home.resolve(CustomFileServiceImpl.DIRECTORY);
            // Before deletion the folder under the home holds at least one entry, and afterwards
            // it holds none, so deleting the registration also removes the content on disk.
            assertTrue(Files.list(directory).findAny().isPresent());

            service.deleteFile(id);
            assertNull(service.getFile(id));
            assertFalse(Files.list(directory).findAny().isPresent());
        } finally {
            if (previousHome == null) {
                System.clearProperty(HomeDirectory.HOME_DIRECTORY);
            } else {
                System.setProperty(HomeDirectory.HOME_DIRECTORY, previousHome);
            }
        }
    }
}
