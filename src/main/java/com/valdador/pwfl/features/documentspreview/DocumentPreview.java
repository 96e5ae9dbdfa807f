/*
 * Captures one archived file for display in a search-result documents preview. The constructor
 * copies id, name, description, date and document class from a WfFile and adds the owning process
 * and activity ids, a translated class name and a flag for information links. The getters build
 * relative links to show the file and, when the flag is set, its document information, each
 * carrying the file id Base64-encoded. Only name and id can change after construction, and the
 * links use the current id.
 */
package com.valdador.pwfl.features.documentspreview;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.springframework.util.StringUtils;

public class DocumentPreview {

    private String name;
    private Long id;
    private final String description;
    private final Date date;
    private final DocumentClass documentClass;
    private final String translatedName;
    private final String processId;
    private final String activityId;
    private final boolean containsInformation;

    public DocumentPreview(final WfFile file, final String processId, final String activityId, final boolean containsInformation,
                           final String translatedName) {
        this.id = file.getId();
        this.name = file.getFileName();
        this.description = file.getDescription();
        this.date = file.getFileDate();
        this.documentClass = file.getDocumentClass();
        this.translatedName = translatedName;
        this.processId = processId;
        this.activityId = activityId;
        this.containsInformation = containsInformation;
    }

    /**
     * Exposes the class's name rather than the DocumentClass object itself.
     */
    public String getDocumentClass() {
        return documentClass.getName();
    }

    /**
     * Example: id 42 is encoded from "42" to "NDI=", giving
     * "ShowFile.do?fileName=NDI=&processId=P1"; the activityId parameter is added only when the
     * activity id has non-whitespace text, and both ids are appended as they are.
     */
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("ShowFile.do?fileName=");
        sb.append(encodeStringBase64(Long.toString(id)));
        sb.append("&processId=");
        sb.append(processId);
        if (StringUtils.hasText(activityId)) {
            sb.append("&activityId=");
            sb.append(activityId);
        }
        return sb.toString();
    }

    /**
     * Returns "" instead of a link when information links are disabled, so callers treat an empty
     * string as no link; otherwise it uses the same encoded id plus the document class's id.
     */
    public String getUrlInformation() {
        if (!containsInformation) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("ShowDocumentInformation.do?fileId=");
        sb.append(encodeStringBase64(Long.toString(id)));
        sb.append("&docClassId=");
        sb.append(documentClass.getId());

        return sb.toString();
    }

    /**
     * Standard Base64 with padding over the UTF-8 bytes; turning the result back into a String
     * with UTF-8 is exact because Base64 output is plain ASCII.
     */
    private String encodeStringBase64(String query) {
        return new String(Base64.getEncoder().encode(query.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String getTranslatedName() {
        return translatedName;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public boolean isContainsInformation() {
        return containsInformation;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Changing the id also changes both generated links, since they encode the id on every call.
     */
    public void setId(final Long id) {
        this.id = id;
    }
}
