/*
 * Turns a stored document entity into an immutable value for callers: from copies each field
 * across unchanged and turns the stored process map bytes back into text.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.nio.charset.Charset;
import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * A document as the service hands it out; the process map comes back as the string it was saved from.
 */
@Value
@Builder
public class XpdlDocumentLiteDto {
    Long id;
    String userId;
    LocalDateTime createdDate;
    LocalDateTime modifiedDate;
    String processMapJson;
    String processName;

    public static XpdlDocumentLiteDto from(XpdlDocumentLite xpdlDocumentLite) {
        // The bytes are decoded with the platform default charset, so the text matches what was
        // saved only when the same charset encoded it; a null array gives a null string rather
        // than throwing.
        byte[] processMapJson = xpdlDocumentLite.getProcessMapJson();
        return XpdlDocumentLiteDto.builder()
                .id(xpdlDocumentLite.getId())
                .userId(xpdlDocumentLite.getUserId())
                .createdDate(xpdlDocumentLite.getCreatedDate())
                .modifiedDate(xpdlDocumentLite.getModifiedDate())
                .processMapJson(processMapJson == null ? null : new String(processMapJson, Charset.defaultCharset()))
                .processName(xpdlDocumentLite.getProcessName())
                .build();
    }
}
