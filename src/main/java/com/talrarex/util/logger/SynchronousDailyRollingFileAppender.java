/*
 * A log4j file appender that renames the active log to a dated backup when the date pattern's
 * period changes. On each such check it also deletes backups older than a day limit and zips the
 * rest. activateOptions must run first: it derives the rollover period from the date pattern and
 * the pending backup name from the file's last-modified time. After that, subAppend drives
 * everything: once the current time passes nextCheck, it runs cleanUpOldBackups and then rollOver,
 * and only then writes the event. The fields nextCheck and scheduledFilename are the state shared
 * along that path.
 */
package com.talrarex.util.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class SynchronousDailyRollingFileAppender extends FileAppender {

    /**
     * Day limit used when maxNumberOfDays does not parse as an integer.
     */
    protected static Integer MAX_DAYS_BACKUP = 7;
    /**
     * The date pattern. By default, the pattern is set to "'.'yyyy-MM-dd" meaning
     * daily rollover.
     */
    private String datePattern = "'.'yyyy-MM-dd";

    /**
     * Read case-insensitively; only "true" or "yes" enable zipping of backups.
     */
    protected String compressBackups = "true";

    /**
     * Backups dated before now minus this many days are deleted. The value is parsed again on
     * every cleanup.
     */
    protected String maxNumberOfDays = "1";

    /**
     * There is one backup file by date pattern.
     */
    private String scheduledFilename;

    /**
     * The next time we estimate a rollover should occur.
     */
    private long nextCheck = System.currentTimeMillis() - 1;

    private RollingCalendar rollingCalendar = new RollingCalendar();

    /**
     * Opens the file in append mode and activates at once, so this constructor needs no separate
     * activateOptions call.
     */
    public SynchronousDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, true);
        this.datePattern = datePattern;
        activateOptions();
    }

    public void activateOptions() {
        super.activateOptions();
        if (datePattern != null && fileName != null) {
            setupPeriod();
            File file = new File(fileName);
            // The pending backup name carries the date of the file's last modification, not
            // today's. A log left over from an earlier period is therefore rolled to that period's
            // name on the first event.
            scheduledFilename = fileName + getDateFormat().format(new Date(file.lastModified()));
        } else {
            LogLog.error("Either File or DatePattern options are not set for appender ["
                + name + "].");
        }
    }

    /**
     * Determines the rollover period from the date pattern. If no period changes the formatted
     * date, TOP_OF_TROUBLE is used.
     */
    private void setupPeriod() {
        CheckPeriod type = computeCheckPeriod();
        printPeriodicity(type);
        rollingCalendar.setType(type);
    }

    /**
     * For each period from shortest up, formats the epoch and the next check after it in GMT. The
     * first period whose next check changes the formatted text is chosen. With the default day
     * pattern, any next check still on the epoch's date formats identically, so that period is
     * skipped.
     */
    private CheckPeriod computeCheckPeriod() {
        RollingCalendar rollingCal = new RollingCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);

        Date epoch = new Date(0);
        SimpleDateFormat simpleDateFormat = getDateFormat();
        // getDateFormat returns a fresh instance, so this GMT zone affects only this computation;
        // backup names elsewhere use the default zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (datePattern != null) {
            for (CheckPeriod period : CheckPeriod.getAscending()) {
                // TOP_OF_TROUBLE is only the fallback returned below when no period changes the
                // text.
                if (period.equals(CheckPeriod.TOP_OF_TROUBLE))
                    continue;
                String epochString = simpleDateFormat.format(epoch);
                rollingCal.setType(period);
                Date next = new Date(rollingCal.getNextCheckMillis(epoch));
                String nextDateString = simpleDateFormat.format(next);
                if (epochString != null && nextDateString != null
                    && !epochString.equals(nextDateString)) {
                    return period;
                }
            }
        }
        //Default type
        return CheckPeriod.TOP_OF_TROUBLE;
    }

    private void printPeriodicity(CheckPeriod type) {
        String APPENDER = "Appender [";
        // This switch only logs. TOP_OF_TROUBLE has no case, so it falls to the default branch and
        // is reported as unknown.
        switch (type) {
            case TOP_OF_MINUTE:
                LogLog.debug(APPENDER + name + "] to be rolled every minute.");
                break;
            case TOP_OF_HOUR:
                LogLog.debug(APPENDER + name
                    + "] to be rolled on top of every hour.");
                break;
            case HALF_DAY:
                LogLog.debug(APPENDER + name
                    + "] to be rolled at midday and midnight.");
                break;
            case TOP_OF_DAY:
                LogLog.debug(APPENDER + name + "] to be rolled at midnight.");
                break;
            case TOP_OF_WEEK:
                LogLog.debug(APPENDER + name + "] to be rolled at start of week.");
                break;
            case TOP_OF_MONTH:
                LogLog.debug(APPENDER + name
                    + "] to be rolled at start of every month.");
                break;
            default:
                LogLog.warn("Unknown periodicity for appender [" + name + "].");
        }
    }

    /**
     * Returns the format to use for the current log pattern step. By default, uses an SimpleDateFormat object with
     * the format described by the datePattern property.
     *
     * @return the format to use.
     */
    protected SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(datePattern);
    }

    /**
     * When the next check time is reached, cleans up old backups and rolls over the current file,
     * then appends the event.
     */
    protected void subAppend(LoggingEvent event) {
        long currentTime = System.currentTimeMillis();
        // nextCheck starts one millisecond in the past, so the first event always runs cleanup and
        // the rollover check.
        if (currentTime >= nextCheck) {
            // nextCheck is advanced before the work, so a failed cleanup or rename is not retried
            // until the next period.
            nextCheck = rollingCalendar.getNextCheckMillis(new Date(currentTime));
            try {
                cleanUpOldBackups();
                rollOver(currentTime);
            } catch (Throwable ioe) {
                // Failures are only logged; the event below is still written to whichever file is
                // open.
                LogLog.error("cleanupAndRollover() failed.", ioe);
            }
        }
        try {
            super.subAppend(event);
        } catch (Throwable t) {
            LogLog.error("subAppend() failed.", t);
        }
    }

    protected void cleanUpOldBackups() throws IOException {
        Date cutoffDate = getCutOffDate();
        File currentLoggingFile = new File(fileName).getAbsoluteFile();
        if (currentLoggingFile.getParentFile().exists()) {
            // Candidates are files in the log's directory, selected by the log file's name. The
            // live log itself parses to no date (e.g. "app.log" tries ".log") and is skipped.
            File[] files = currentLoggingFile.getParentFile().listFiles(new StartsWithFileFilter(currentLoggingFile.getName(), false));
            for (File fileToProcess: files) {
                try {
                    Date date = extractDateSufix(fileToProcess);
                    if (date != null) {
                        // Example with maxNumberOfDays "3" at 10:00: the cutoff is three days ago
                        // at 10:00. A backup dated three days back parses to midnight, falls
                        // before the cutoff and is deleted. One dated two days back is kept, and
                        // zipped if compression is enabled.
                        if (date.before(cutoffDate)) {
                            fileToProcess.delete();
                        } else {
                            if (shouldCompressAndDelete(fileToProcess)) {
                                executeCompressAndDelete(fileToProcess);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one file is logged and the loop moves to the next.
                    LogLog.error(ex.getMessage(), ex);
                }
            }
        }
    }

    protected Date getCutOffDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -getMaxDaysBackup());
        return calendar.getTime();
    }

    /**
     * A non-numeric setting falls back to MAX_DAYS_BACKUP.
     */
    private int getMaxDaysBackup() {
        try {
            return Integer.parseInt(getMaxNumberOfDays());
        } catch (Exception ex) {
            return MAX_DAYS_BACKUP;
        }
    }

    /**
     * Walks the dot-separated name from the end, skipping "zip" parts, and parses the first other
     * part with the leading dot the pattern expects. For example, "app.log.<date>.zip" yields the
     * date. Only that one part is tried: a parse failure returns null at once.
     */
    private Date extractDateSufix(File file) throws ParseException {
        String filename = file.getName();
        String[] fileNameParts = filename.split("\\.");
        for (int i = fileNameParts.length-1; i >= 0; i--) {
            String part = fileNameParts[i];
            if (part.equalsIgnoreCase("zip")) {
                continue;
            }
            try {
                return getDateFormat().parse("." + part);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    private boolean shouldCompressAndDelete(File fileToProcess) {
        return (getCompressBackups().equalsIgnoreCase("YES") 
                || getCompressBackups().equalsIgnoreCase("TRUE"))
                && !fileToProcess.getName().endsWith(".zip");
    }

    /**
     * Protected hook that only delegates, letting a subclass change how backups are compressed.
     */
    protected void executeCompressAndDelete(File file) throws IOException {
        compressAndDelete(file);
    }

    protected void compressAndDelete(File file) throws IOException {
        if (!file.getName().endsWith(".zip")) {
            // The archive sits beside the backup with ".zip" appended and holds one entry named
            // after the original file.
            File zipFile = new File(file.getParent(), file.getName() + ".zip");
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(zipEntry);
                byte [] buffer = new byte[4096];
                int bytesRead;
                while((bytesRead = fileInputStream.read(buffer)) != -1)
                {
                    zipOutputStream.write(buffer, 0, bytesRead);
                }
                zipOutputStream.closeEntry();
            }
            // Deletion runs after try-with-resources has closed both streams, and only if writing
            // did not throw.
            file.delete();
        }
    }

    /**
     * Rollover the current file to a new file.
     */
    protected void rollOver(Long stoppedTime) throws IOException {
        /* Compute filename, but only if datePattern is specified */
        if (datePattern == null) {
            errorHandler.error("Missing DatePattern option in rollOver().");
            return;
        }

        // Formats the stop time with the pattern. If the result equals the pending name, the
        // period has not changed and the file stays open.
        String newDatedFilename = fileName + getDateFormat().format(new Date(stoppedTime));
        // It is too early to roll over because we are still within the
        // bounds of the current interval. Rollover will occur once the
        // next interval is reached.
        if (scheduledFilename.equals(newDatedFilename)) {
            return;
        }

        // close current file, and rename it to datedFilename
        this.closeFile();

        // Renames to scheduledFilename, the name for the period just ended, not to
        // newDatedFilename.
        boolean renameSuccess = renameCurrentFile();
        if (renameSuccess) {
            LogLog.debug(fileName + " -> " + scheduledFilename);
        } else {
            LogLog.error("Failed to rename [" + fileName + "] to [" + scheduledFilename + "].");
        }

        // Reopens the same path with append set to false, so the new period starts with an empty
        // file.
        try {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            this.setFile(fileName, false, this.bufferedIO, this.bufferSize);
        } catch (IOException e) {
            errorHandler.error("setFile(" + fileName + ", false) call failed.");
        }
        // The name just computed becomes the pending backup name for the next rollover.
        scheduledFilename = newDatedFilename;
    }

    private boolean renameCurrentFile() throws IOException {
        Path scheduledFilenamePath = Paths.get(scheduledFilename);
        // An existing backup with the same name is deleted first so the rename does not collide
        // with it; its contents are lost.
        if (Files.exists(scheduledFilenamePath)) {
            Files.delete(scheduledFilenamePath);
        }
        File file = new File(fileName);
        return file.renameTo(new File(scheduledFilename));
    }

    /**
     * No-argument form for configuration through the setters; activateOptions must then be called
     * before logging, since rollOver relies on scheduledFilename.
     */
    public SynchronousDailyRollingFileAppender() {
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getCompressBackups() {
        return compressBackups;
    }

    public void setCompressBackups(String compressBackups) {
        this.compressBackups = compressBackups;
    }

    public String getMaxNumberOfDays() {
        return maxNumberOfDays;
    }

    public void setMaxNumberOfDays(String maxNumberOfDays) {
        this.maxNumberOfDays = maxNumberOfDays;
    }
}
