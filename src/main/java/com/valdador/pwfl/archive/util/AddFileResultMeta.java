package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfFile;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The file that was saved, and whether it was saved as a new version of an existing file.
 */
@Getter
@AllArgsConstructor
public class AddFileResultMeta {

    private final WfFile file;
    private final Boolean savedAsNewVersion;
}
