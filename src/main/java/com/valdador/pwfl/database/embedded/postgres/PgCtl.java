/*
 * Drives a pg_ctl executable as a child process to initialise, start, stop and query a PostgreSQL
 * data directory. The create factory locates the executable, and the constructor makes the files
 * beside it executable before keeping its path. Each command method goes through call, which runs
 * the process with an extended PATH and returns its captured output as UTF-8 text.
 */
package com.valdador.pwfl.database.embedded.postgres;

import com.google.common.collect.Lists;
import com.valdador.pwfl.util.Exceptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;

public class PgCtl {

    private static final Logger log = LoggerFactory.getLogger(PgCtl.class);

    private final Path exec;
    private final Path runtimeLibsDir;

    @SneakyThrows
    public PgCtl(final Path exec, final Path runtimeLibsDir) {
        this.runtimeLibsDir = runtimeLibsDir;
        // Every non-executable file in pg_ctl's directory is changed, not only pg_ctl, because
        // pg_ctl starts other programs from there; a failed change only logs a warning.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(exec.getParent(), file -> !Files.isExecutable(file))) {
            files.forEach(file -> {
                if (!file.toFile().setExecutable(true)) {
                    log.warn("Unable to set executable permissions on {}", file);
                }
            });
        }
        this.exec = exec;
    }

    public static PgCtl create(final Path postgresBin,
                               final Path runtimeLibsDir)
            throws IOException {
        // Depth 2 covers postgresBin and its direct subdirectories, and the prefix test also
        // matches names such as pg_ctl.exe; with several matches, traversal order decides.
        try (Stream<Path> found = Files.find(postgresBin, 2, (path, attrs) -> path.getFileName().toString().startsWith("pg_ctl"))) {
            return found.findFirst()
                    .map(exec -> new PgCtl(exec, runtimeLibsDir))
                    .orElseThrow(() -> new IllegalStateException("Could not locate 'pg_ctl' file in " + postgresBin));
        }
    }

    public boolean isRunning(final Path dataDirectory) {
        // Any output lacking "PID:", an error message included, is read as not running.
        return call("status", dataDirectory).contains("PID:");
    }

    public String initDb(final Path dataDirectory) {
        // -o hands the next string to initdb as options: trust authentication, UTF-8 encoding,
        // superuser postgres.
        return call("initdb", dataDirectory,
                    "-o", "-A trust -E UTF-8 -U postgres");
    }

    public String start(final Path dataDirectory, final int port) {
        // -w waits for startup to finish; port 5432 yields the server options "-p 5432 -h
        // localhost".
        return call("start", dataDirectory,
                    "-w",
                    "-o",
                    String.format("-p %d -h %s", port, "localhost"));
    }

    public String stop(final Path dataDirectory) {
        return call("stop", dataDirectory, "-t", "20");
    }

    /**
     * Arguments run exec, command, "-D dir" only when dataDir is non-null, then args; stop on
     * /data gives [pg_ctl, stop, -D, /data, -t, 20].
     */
    private String call(final String command, final Path dataDir, final String... args) {
        final List<String> commands = Lists.newArrayList(exec.toString(), command);
        Optional.ofNullable(dataDir).ifPresent(dir -> {
            commands.add("-D");
            commands.add(dir.toString());
        });
        commands.addAll(Arrays.asList(args));
        return Exceptions.sneakyThrows(() -> new ProcessExecutor()
                .command(commands)
                .environment("PATH", buildPATH())
                .closeTimeout(100, TimeUnit.MILLISECONDS)
                .readOutput(true)
                .execute()
                .outputUTF8());
    }

    /**
     * Appends JAVA_HOME/bin, JAVA_HOME/jre/bin and the absolute runtime library directory to the
     * current PATH, joined by the platform path separator.
     */
    private String buildPATH() {
        String path = new ProcessBuilder()
                .environment()
                .get("PATH");
        return path +
                File.pathSeparatorChar +
                SystemUtils.JAVA_HOME + File.separator + "bin" +
                File.pathSeparatorChar +
                SystemUtils.JAVA_HOME + File.separator + "jre" + File.separator + "bin" +
                File.pathSeparatorChar +
                runtimeLibsDir.toAbsolutePath();
    }

}
