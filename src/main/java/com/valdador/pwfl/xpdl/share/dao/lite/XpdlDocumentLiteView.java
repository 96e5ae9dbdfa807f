/*
 * Read-only projection of a document's id, owner id and process name, filled by the constructor
 * expression in the shared-documents query.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import java.beans.ConstructorProperties;

import lombok.Getter;

@Getter
public class XpdlDocumentLiteView {
    private Long id;
    private String userId;
    private String processName;

    @ConstructorProperties({"id", "userId", "processName"})
    public XpdlDocumentLiteView(Long id, String userId, String processName) {
        this.id = id;
        this.userId = userId;
        this.processName = processName;
    }
}
