package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

/**
 * The rights a resource may hold on a document class, each kept as a right under its sub path of
 * the class's node. The levels come first, lowest to highest.
 */
public enum DocumentClassRightType {
    READ("read"),
    MODIFY("modify"),
    DELETE("delete"),
    RELEASE_ARCHIVE("release.archive"),
    RELEASE_PROCESS("release.process"),
    PRINTING("printing"),
    TASKS("tasks"),
    SHOW_BY_LINK("showbylink"),
    DETACH_ADDED_HERE(DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath()),
    DETACH_ALWAYS(DocumentDetachProtectionTypes.ALWAYS.getRightSubPath());

    public final String subPath;

    DocumentClassRightType(String subPath) {
        this.subPath = subPath;
    }
}
