/*
 * Timer task that deletes old regular files under the JVM temp directory. A file is deleted once
 * the newest of its access, modification and creation times is more than MAX_ACCESS_TIME_MS old.
 * Candidates are collected into a list before any file is deleted. A failure on one file is logged
 * and the rest are still processed.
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
	 * One hour, given as a scheduling period for callers.
	 */
	public static final Long PERIOD_MS = 1*60*60*1000L;
	/**
	 * Twenty-four hours; a file last touched 30 hours ago is deleted, one touched 23 hours ago is
	 * kept.
	 */
	public static final Long MAX_ACCESS_TIME_MS = 24*60*60*1000L;

	@Override
	public void run() {
		try {
			long now = new Date().getTime();
			Path baseTempPath = Paths.get(System.getProperty("java.io.tmpdir"));
			if(Files.exists(baseTempPath)) {
				log.info("Deleting temp Java files from directory {}", baseTempPath);
				try(Stream<Path> baseTempPathStream = Files.walk(baseTempPath);) {
					List<Path> toDelete = baseTempPathStream
							.filter(file -> Files.isRegularFile(file))
							.filter(path -> shouldBeDeleted(path, now))
							.collect(Collectors.toList());
					Integer deletedFiles = 0;
					
					for(Path p : toDelete) {
						try {
							boolean deleted = FileSystemUtils.deleteRecursively(p.toFile());
							if(deleted) {
								// Counts only files for which deleteRecursively reported success.
								deletedFiles++;
							}
						} catch(Exception ex) {
							log.error("Error while deleting file: " + p.toString(), ex);
						}
					}
					
					log.info("Deleted {} temp files", deletedFiles);
				}
			}
		} catch(Throwable ex) {
			// Every Throwable is caught because an exception escaping a TimerTask ends its Timer
			// thread and cancels later runs.
			log.error("An error occurred while deleting temp Java files", ex);
		}
	}
	
	private Boolean shouldBeDeleted(Path path, Long now) {
		try {
			return now - getLastFileTime(path) > MAX_ACCESS_TIME_MS;
		} catch (IOException ex) {
			log.error("Cannot check file access time", ex);
			// A file whose times cannot be read is kept.
			return false;
		}
	}

    private long getLastFileTime(Path path) throws IOException {
        final BasicFileAttributeView attributesView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
        final BasicFileAttributes attributes = attributesView.readAttributes();
        // Taking the latest of the three times means recent activity of any kind keeps the file.
        return Stream.of(attributes.lastAccessTime().toMillis(), attributes.lastModifiedTime().toMillis(), attributes.creationTime().toMillis())
                .max(Comparator.comparingLong(o -> o)).get();
    }
}
