/*
 * Holds the rights one user or group has on one document class, together with the conditions
 * attached to them. The constructor fixes the class, the resource and the group flag and sets the
 * protection defaults. Every other value is filled in afterwards through setters.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import java.util.List;

public class DocumentClassRightInfo {

    private Long docClassId;
    private String resourceName;
    private boolean group;
    /**
     * Null until setRightLevel is called; the constructor clears it explicitly, so a freshly built
     * instance has no level.
     */
    private DocumentClassRightType rightLevel;
    /**
     * These five permission flags are not touched by the constructor, so they start false until
     * set.
     */
    private boolean canAddDocumentInArchive;
    private boolean canAddDocumentInProcess;
    private boolean canPrint;
    private boolean canShowAllDocuments;
    private boolean canShowByLink;
    private DocumentDetachProtectionTypes documentDetachType;
    private String logicalConnection;
    /**
     * Stays null until setConditions runs; the setter keeps the caller's list itself, so later
     * changes to that list show through getConditions.
     */
    private List<DocumentRightConditionDto> conditions;
    /**
     * Not set by the constructor, so it starts false.
     */
    private boolean editable;

    /**
     * Example: new DocumentClassRightInfo(5L, "clerks", true) gives docClassId 5, group true,
     * rightLevel null, documentDetachType DEFAULT, logicalConnection from DocumentClassProtection,
     * and false for every flag.
     */
    public DocumentClassRightInfo(Long docClassId, String resourceName, boolean isGroup) {
        super();
        this.docClassId = docClassId;
        this.resourceName = resourceName;
        this.group = isGroup;
        this.rightLevel = null;
        // Both protection settings start from shared defaults instead of being left unset, so
        // reading them before any setter runs still returns those defaults.
        this.documentDetachType = DocumentDetachProtectionTypes.DEFAULT;
        this.logicalConnection = DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
    }

    public Long getDocClassId() {
        return docClassId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public boolean isGroup() {
        return group;
    }

    public DocumentClassRightType getRightLevel() {
        return rightLevel;
    }

    public boolean isCanAddDocumentInArchive() {
        return canAddDocumentInArchive;
    }

    public boolean isCanAddDocumentInProcess() {
        return canAddDocumentInProcess;
    }

    public boolean isCanPrint() {
        return canPrint;
    }

    public boolean isCanShowAllDocuments() {
        return canShowAllDocuments;
    }

    public boolean isCanShowByLink() {
        return canShowByLink;
    }

    public DocumentDetachProtectionTypes getDocumentDetachType() {
        return documentDetachType;
    }

    public String getLogicalConnection() {
        return logicalConnection;
    }

    public List<DocumentRightConditionDto> getConditions() {
        return conditions;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Setters allow every field to be replaced, including the three fixed by the constructor.
     */
    public void setDocClassId(final Long docClassId) {
        this.docClassId = docClassId;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public void setGroup(final boolean group) {
        this.group = group;
    }

    public void setRightLevel(final DocumentClassRightType rightLevel) {
        this.rightLevel = rightLevel;
    }

    public void setCanAddDocumentInArchive(final boolean canAddDocumentInArchive) {
        this.canAddDocumentInArchive = canAddDocumentInArchive;
    }

    public void setCanAddDocumentInProcess(final boolean canAddDocumentInProcess) {
        this.canAddDocumentInProcess = canAddDocumentInProcess;
    }

    public void setCanPrint(final boolean canPrint) {
        this.canPrint = canPrint;
    }

    public void setCanShowAllDocuments(final boolean canShowAllDocuments) {
        this.canShowAllDocuments = canShowAllDocuments;
    }

    public void setCanShowByLink(final boolean canShowByLink) {
        this.canShowByLink = canShowByLink;
    }

    public void setDocumentDetachType(final DocumentDetachProtectionTypes documentDetachType) {
        this.documentDetachType = documentDetachType;
    }

    public void setLogicalConnection(final String logicalConnection) {
        this.logicalConnection = logicalConnection;
    }

    public void setConditions(final List<DocumentRightConditionDto> conditions) {
        this.conditions = conditions;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }
}
