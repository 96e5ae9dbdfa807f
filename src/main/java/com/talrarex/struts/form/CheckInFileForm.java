/*
 * Struts form bean for checking a file back in. It holds the uploaded file with its description,
 * document class, file and document ids, a comment, and the process and activity it belongs to,
 * plus a forward value. It has only plain accessors, with no validation or reset of its own.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class CheckInFileForm extends ActionForm {
    /**
     * The upload object that Struts binds from a multipart request.
     */
    private FormFile theFile;
    private String description;
    private String docclassId;
    /**
     * Ids are boxed Longs, so they can be null when no value is set, unlike the String ids for
     * document class, process and activity.
     */
    private Long fileId;
    private String forward;
    private Long documentId;
    private String comment;
    private String processId;
    private String activityId;

    public FormFile getTheFile() {

        return theFile;
    }

    public String getDescription() {
        return description;
    }

    public String getDocclassId() {
        return docclassId;
    }

    public Long getFileId() {
        return fileId;
    }

    public String getForward() {
        return forward;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public String getComment() {
        return comment;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setTheFile(final FormFile theFile) {
        this.theFile = theFile;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDocclassId(final String docclassId) {
        this.docclassId = docclassId;
    }

    public void setFileId(final Long fileId) {
        this.fileId = fileId;
    }

    public void setForward(final String forward) {
        this.forward = forward;
    }

    public void setDocumentId(final Long documentId) {
        this.documentId = documentId;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public void setProcessId(final String processId) {
        this.processId = processId;
    }

    public void setActivityId(final String activityId) {
        this.activityId = activityId;
    }
}
