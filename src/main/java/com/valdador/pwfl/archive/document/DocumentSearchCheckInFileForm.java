/*
 * Immutable holder for an uploaded multipart file and a comment; Lombok generates getters and a
 * constructor annotated for name-based parameter binding.
 */
package com.valdador.pwfl.archive.document;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.web.multipart.MultipartFile;

@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"file", "comment"})})
@Getter
public final class DocumentSearchCheckInFileForm {
    private final MultipartFile file;
    private final String comment;

}
