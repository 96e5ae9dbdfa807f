/*
 * Represents a stored custom file whose metadata lives in fields and whose content lives in a file
 * on disk. Reading, writing and size queries all go straight to that disk file. Failures to open
 * it are rethrown as ServiceException, naming the file and its id.
 */
package com.valdador.pwfl.customfile;

import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Package-private all-args constructor; ConstructorProperties maps its parameters to id, fileName,
 * creationDate and diskFile in that order.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = {@ConstructorProperties({"id", "fileName", "creationDate", "diskFile"})})
@NoArgsConstructor
public class CustomFileImpl implements CustomFile {

    @Getter
    private Long id;
    @Getter
    private String fileName;
    @Getter
    private Date creationDate;
    private File diskFile;

    @Override
    public InputStream openInputStream() {
        try {
            return new FileInputStream(diskFile);
        } catch (FileNotFoundException e) {
            throw new ServiceException(String.format("Failed to open input stream of custom file \"%s\" with id %d", fileName, id), e);
        }
    }

    @Override
    public OutputStream openOutputStream() {
        try {
            // FileOutputStream truncates an existing file, so whatever the caller writes replaces
            // the whole content; the caller is responsible for closing the stream.
            return new FileOutputStream(diskFile);
        } catch (FileNotFoundException e) {
            throw new ServiceException(String.format("Failed to open output stream of custom file \"%s\" with id %d", fileName, id), e);
        }
    }

    @Override
    public long getFileSize() {
        // File.length returns 0 when the disk file does not exist instead of throwing, so a
        // missing file reports size 0.
        return diskFile.length();
    }
}
