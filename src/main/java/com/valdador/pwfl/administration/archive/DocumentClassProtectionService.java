/*
 * Reads and changes the rights that users or groups hold on document classes, together with the
 * conditions attached to them.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;
import java.util.Set;

/**
 * The rights of users and groups on a document class and on its documents, with the conditions
 * that narrow them.
 */
public interface DocumentClassProtectionService {

    List<DocumentClassRightInfo> getDocumentClassRights(Long documentClassId);

    DocumentClassRightInfo getDocumentClassRight(String resourceId, boolean isGroup, Long documentClassId);

    /**
     * Works out one user's right on a file from protections the caller has already loaded and from
     * the user's groups.
     */
    DocumentRightType getDocumentRightForUser(DocumentClass documentClass, List<DocumentClassRightInfo> documentClassProtections,
                                              Long fileId, String userName, Set<UserGroup> userGroups);

    void addDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto);

    /**
     * Takes only the class id, so it covers the protections of that whole class.
     */
    void deleteDocumentClassProtection(Long documentClassId);

    void updateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto);

    /**
     * In this overload and the next, isGroup tells whether resourceId names a group or a user.
     * This one is limited to a single class.
     */
    void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long documentClassId);

    /**
     * Not limited to a class: it covers that resource's protections on every class.
     */
    void deleteDocumentClassProtectionForResource(String resourceId, boolean isGroup);

    void addDocumentClassRightCondition(Long documentClassId, CreateDocumentRightConditionDto docClassRightConditionDto);

    /**
     * Removes one condition by its own id.
     */
    void deleteDocumentClassRightCondition(Long id);
}
