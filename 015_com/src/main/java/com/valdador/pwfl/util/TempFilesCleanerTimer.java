/*
 * Periodic task that removes regular files in the JVM temp directory and its subdirectories whose
 * latest access, modification or creation time is more than one day old. run collects candidates
 * through shouldBeDeleted, which relies on getLastFileTime, then deletes them one by one and logs
 * how many went.
 */
package com.valdador.pwfl.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

public class TempFilesCleanerTimer extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger(TempFilesCleanerTimer.class);

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final Long PERIOD_MS = 60 * 60 * 1000L; // co godzine
    /**
     * 24 × 3,600,000 = 86,400,000 ms; a file is removed only when its newest timestamp is strictly
     * older than this.
     */
    public static final Long MAX_ACCESS_TIME_MS = 24 * 60 * 60 * 1000L; // 1 dzien

    @Override
    public void run() {
        try {
            long now = new Date().getTime();
            Path baseTempPath = Paths.get(System.getProperty("java.io.tmpdir"));
            if (Files.exists(baseTempPath)) {
                log.debug("Deleting temp Java files from directory {}", baseTempPath.toString());
                List<Path> toDelete;
                // The full list is built and the walk stream closed before any deletion, so files
                // are not removed while the stream is open; an error during the walk ends the run
                // in the outer catch with nothing deleted.
                try (Stream<Path> walk = Files.walk(baseTempPath)) {
                    toDelete = walk
                        .filter(file -> Files.isRegularFile(file))
                        .filter(candidate -> shouldBeDeleted(candidate, now))
                        .collect(Collectors.toList());
                }
                Integer deletedFiles = 0;
                for (Path path : toDelete) {
                    try {
                        // A file is counted only when deletion returns true; a failing file is
                        // logged and the loop moves on.
                        boolean deleted = FileSystemUtils.deleteRecursively(path.toFile());
                        if (deleted) {
                            deletedFiles++;
                        }
                    } catch (Exception ex) {
                        log.error("Error while deleting file: " + path.toString(), ex);
                    }
                }
                log.debug("Deleted {} temp files", deletedFiles);
            }

        } catch (Throwable ex) {
            // Catching Throwable keeps exceptions out of the timer thread, where an uncaught one
            // would stop java.util.Timer from running any later task.
            log.error("An error occurred while deleting temp Java files", ex);
        }
    }

    private Boolean shouldBeDeleted(Path path, Long now) {
        try {
            // Example: a newest timestamp 25 hours old gives 90,000,000 > 86,400,000, so the file
            // is deleted; a file exactly 24 hours old is kept.
            return now - getLastFileTime(path) > MAX_ACCESS_TIME_MS;
        } catch (IOException ex) {
            log.error("Cannot check file access time", ex);
        }
        return false; // nie usuwaj gdyby wystapil jakis blad z dostepem
    }

    private long getLastFileTime(Path path) throws IOException {
        BasicFileAttributeView attributesView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
        BasicFileAttributes attributes = attributesView.readAttributes();

        // The latest of the three times is used, so recent use of any kind keeps the file; the
        // stream always has three elements, so get cannot fail.
        return Stream.of(
                attributes.lastAccessTime().toMillis(),
                attributes.lastModifiedTime().toMillis(),
                attributes.creationTime().toMillis()
                ).max(Comparator.comparingLong(o -> o)).get();
    }
}
