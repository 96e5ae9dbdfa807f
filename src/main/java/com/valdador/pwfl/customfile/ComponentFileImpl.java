/*
 * Wraps a CustomFile as a ComponentFile, copying its file name at construction and passing stream
 * opening and size queries to the wrapped file.
 */
package com.valdador.pwfl.customfile;

import java.io.InputStream;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ComponentFileImpl implements ComponentFile {

    @Getter
    private CustomFile file;
    @Getter
    private String fileName;

    /**
     * The file name is captured once here; the no-arg constructor leaves both fields null, so the
     * delegating methods require an instance built through this constructor.
     */
    public ComponentFileImpl(CustomFile file) {
        this.file = file;
        this.fileName = file.getFileName();
    }

    @Override
    public InputStream openInputStream() {
        return file.openInputStream();
    }

    public long getFileSize() {
        return file.getFileSize();
    }

    @Override
    public String toString() {
        return String.format("[%s] %s", file.getId(), file.getFileName());
    }
}
