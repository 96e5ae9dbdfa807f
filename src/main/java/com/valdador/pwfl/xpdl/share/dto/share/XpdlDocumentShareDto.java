/*
 * Read-only view of a document share; Lombok's @Value and @Builder give final fields, getters,
 * equality and the builder that from uses.
 */
package com.valdador.pwfl.xpdl.share.dto.share;

import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class XpdlDocumentShareDto {
    Long id;
    long xpdlDocumentId;
    String userId;
    LocalDateTime commentDateUTc;
    String comment;
    String state;

    /**
     * Keeps the state as its enum name and the document as its ID only; state and document must be
     * non-null, as name() and getId() are called on them.
     */
    public static XpdlDocumentShareDto from(XpdlDocumentShare xpdlDocumentShare) {
        return XpdlDocumentShareDto.builder()
                .id(xpdlDocumentShare.getId())
                .userId(xpdlDocumentShare.getUserId())
                .commentDateUTc(xpdlDocumentShare.getCommentDateUTc())
                .comment(xpdlDocumentShare.getComment())
                .state(xpdlDocumentShare.getState().name())
                .xpdlDocumentId(xpdlDocumentShare.getXpdlDocument().getId())
                .build();
    }
}
