package com.valdador.pwfl.workflow.support;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A file of the archive that a user opens: its name and its content, which the file hooks may
 * replace before the user gets them.
 */
@Getter
@Setter
@AllArgsConstructor
public class OpenedFileContext {

    private String fileName;

    private InputStream content;
}
