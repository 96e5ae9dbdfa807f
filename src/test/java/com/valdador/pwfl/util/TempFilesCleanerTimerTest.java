package com.valdador.pwfl.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temporary files cleaner that the root context schedules: a run over the temporary folder
 * keeps what was used within the last day, and every folder.
 */
class TempFilesCleanerTimerTest {

    @Test
    void aRunKeepsRecentFilesAndFolders(@TempDir Path temp) throws Exception {
        Path folder = Files.createDirectory(temp.resolve("sub"));
        Path recent = Files.writeString(folder.resolve("recent.tmp"), "x");
        String before = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", temp.toString());
        try {
            new TempFilesCleanerTimer().run();
        } finally {
            System.setProperty("java.io.tmpdir", before);
        }
        assertTrue(Files.isDirectory(folder));
        assertTrue(Files.exists(recent));
    }
}
