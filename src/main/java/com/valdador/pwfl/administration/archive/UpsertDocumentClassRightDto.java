/*
 * Carries the fields for creating or updating a right on a document class: the user or group
 * resource, the right level, the permission flags, detach protection, the logical connection and
 * the condition list. Instances start empty, are filled through setters and are then read back
 * through getters.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import java.util.List;

/**
 * Unlike DocumentClassRightInfo it has no class id and no editable flag, and its conditions use
 * the input form CreateDocumentRightConditionDto instead of DocumentRightConditionDto.
 */
public class UpsertDocumentClassRightDto {

    private String resourceName;
    private boolean group;
    /**
     * Null unless setRightLevel is called.
     */
    private DocumentClassRightType rightLevel;
    private boolean canAddDocumentInArchive;
    private boolean canAddDocumentInProcess;
    private boolean canPrint;
    private boolean canShowAllDocuments;
    private boolean canShowByLink;
    /**
     * Starts null because the no-argument constructor sets no defaults, unlike
     * DocumentClassRightInfo, which starts at DEFAULT.
     */
    private DocumentDetachProtectionTypes documentDetachType;
    /**
     * Likewise null until set; no default logical connection is applied here.
     */
    private String logicalConnection;
    /**
     * Null until setConditions runs; the setter stores the given list itself, not a copy.
     */
    private List<CreateDocumentRightConditionDto> conditions;

    /**
     * Every field keeps its Java default: null for references, and false for group and the
     * permission flags.
     */
    public UpsertDocumentClassRightDto() {
        super();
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

    public void setConditions(final List<CreateDocumentRightConditionDto> conditions) {
        this.conditions = conditions;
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

    public List<CreateDocumentRightConditionDto> getConditions() {
        return conditions;
    }
}
