package com.valdador.pwfl.config.home;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * Plus Workflow Home Directory.
 */
@Value
public class HomeDirectory {

    /**
     * The same key is looked up in the environment, the properties file and the web.xml
     * context-param.
     */
    public static final String HOME_DIRECTORY = "plusworkflow.home";

    /**
     * Absolute path of home directory.
     */
    Path location;

    /**
     * Flag if home directory location was explicitly set in configuration.
     */
    boolean explicitlySet;

    @SneakyThrows
    HomeDirectory(Path location, boolean explicitlySet) {
        // A relative location throws IllegalArgumentException; normalizing happens only after this
        // check.
        Preconditions.checkArgument(location.isAbsolute());
        this.location = location.normalize();
        this.explicitlySet = explicitlySet;
        // Creating the directory on disk is part of construction; an IOException is rethrown
        // unchecked.
        Files.createDirectories(this.location);
    }

    /**
     * Creates given directory under Plus Workflow Home directory.
     * Will create any missing parent directories.
     * @param relativePath Relative path of directory to create.
     * @return Absolute path to created directory.
     */
    public Path createDirectory(String relativePath) throws IOException {
        final Path directory = this.path(relativePath);
        Files.createDirectories(directory);
        return directory;
    }

    /**
     * Resolves relative path to Plus Workflow Home directory.
     * @param relativePath Relative path to resolve.
     * @return Absolute path pointing to given relative path.
     */
    public Path path(String relativePath) {
        // Normalizing first removes ".." segments, so "config/../db.properties" becomes
        // "db.properties" inside the home.
        final Path path = Paths.get(relativePath).normalize();
        final Path directory = location.resolve(path).normalize();
        // Rejects paths that leave the home, such as "../other" or an absolute path elsewhere,
        // with IllegalArgumentException.
        Preconditions.checkArgument(directory.startsWith(this.location));
        return directory;
    }

    public static HomeDirectoryResult resolve(final ServletContext servletContext) {
        return HomeDirectoryResolver.resolve(servletContext);
    }
}
