/*
 * Immutable holder for an uploaded multipart file and its comment, set once through the generated
 * constructor and read through getters.
 */
package com.valdador.pwfl.archive.document.dto;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.web.multipart.MultipartFile;

@Getter
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class DocumentSearchCheckInFileForm {

    MultipartFile file;
    String comment;

}
