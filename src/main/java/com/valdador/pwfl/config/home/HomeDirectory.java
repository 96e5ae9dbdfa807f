/*
 * Holds the program's home directory as an absolute, normalized path and creates it on disk when
 * constructed. Other code uses it to build paths under the home directory, creating folders as
 * needed, or to create folders next to it in its parent. getInstance builds one from the
 * plusworkflow.home system property, while resolve hands a servlet context to
 * HomeDirectoryResolver to find the location.
 */
package com.valdador.pwfl.config.home;

import static com.google.common.base.Preconditions.checkArgument;
import static java.nio.file.Files.createDirectories;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;
import lombok.Value;

@Value
public class HomeDirectory {

    public static final String HOME_DIRECTORY = "plusworkflow.home";

    private final Path location;

    private final boolean explicitlySet;

    @SneakyThrows
    HomeDirectory(Path location, boolean explicitlySet) {
        // A relative location fails here with IllegalArgumentException, before normalizing or
        // touching the disk.
        checkArgument(location.isAbsolute());

        this.location = location.normalize();
        this.explicitlySet = explicitlySet;
        // Runs after both fields are set; an IOException from creating the folders is rethrown
        // unchecked through @SneakyThrows.
        createDirectories(this.location);
    }

    public Path createDirectory(String relativePath) throws IOException {
        Path directory = path(relativePath);
        createDirectories(directory);
        return directory;
    }

    public Path createInParentDirectory(String relativePath) throws IOException {
        // Prefixing ".." targets the parent of the home directory, so "logs" resolves to a sibling
        // folder of the home directory.
        Path path = Paths.get("..", relativePath).normalize();
        Path directory = location.resolve(path);
        createDirectories(directory);
        return directory;
    }

    public Path path(String relativePath) {
        Path path = location.resolve(Paths.get(relativePath)).normalize();
        // Rejects any relative path that leaves the home directory after normalizing; "../x"
        // throws IllegalArgumentException.
        checkArgument(path.startsWith(location));
        return path;
    }

    /**
     * The program's home directory: the location that the start set up as plusworkflow.home.
     */
    public static HomeDirectory getInstance() {
        // A relative property value is made absolute against the process working directory, and
        // the instance is marked explicitly set.
        return new HomeDirectory(Paths.get(System.getProperty(HOME_DIRECTORY)).toAbsolutePath(), true);
    }

    @SneakyThrows
    public static HomeDirectoryResult resolve(ServletContext context) {
        return HomeDirectoryResolver.resolve(context);
    }

}
