/*
 * Carries the inputs for a new document view, mirroring the entity's fields in camel case but
 * holding showOn as a plain String. Instances are made through the builder, and every field can be
 * reset afterwards.
 */
package com.talrarex.database.documentViews.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
public class AddDocumentViewsTableDto {
    @Setter
    private String documentViewName;
    @Setter
    private String documentViewDesc;
    @Setter
    private String procDefId;
    @Setter
    private String taskDefId;
    @Setter
    private String userId;
    @Setter
    private Long docClassId;
    @Setter
    private Boolean descending;
    @Setter
    private Integer amount;
    @Setter
    private String regex;
    @Setter
    private String showOn;
    @Setter
    private Boolean displayByOffice365;
    @Setter
    private Boolean displayByGoogleDocs;
}
