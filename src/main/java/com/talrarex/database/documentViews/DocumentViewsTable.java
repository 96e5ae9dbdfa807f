/*
 * Maps one stored document view definition to a JPA entity whose id the persistence provider
 * generates. It can be filled three ways: the Lombok builder, the all-args constructor, or the
 * id-less constructor below.
 */
package com.talrarex.database.documentViews;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class DocumentViewsTable {
    @Id
    @GeneratedValue
    private Long id;

    private String document_view_name;
    private String document_view_desc;
    private String proc_def_id;
    private String task_def_id;
    private String user_id;
    private Long doc_class_id;
    private Boolean is_descending;
    private Integer amount;
    private String regex;
    private DocumentViewDisplayLocation showOn;
    /**
     * The false default holds only through the no-args constructor; the builder and both argument
     * constructors store whatever is passed, null included.
     */
    private Boolean displayByOffice365 = false;

    private Boolean displayByGoogleDocs = false;

    public DocumentViewsTable(String document_view_name, String document_view_desc, String proc_def_id,
            String task_def_id, String user_id, Long doc_class_id, Boolean is_descending, Integer amount, String regex,
            DocumentViewDisplayLocation showOn, Boolean displayByOffice365, Boolean displayByGoogleDocs) {
        this.document_view_name = document_view_name;
        this.document_view_desc = document_view_desc;
        this.proc_def_id = proc_def_id;
        this.task_def_id = task_def_id;
        this.user_id = user_id;
        this.doc_class_id = doc_class_id;
        this.is_descending = is_descending;
        this.amount = amount;
        this.regex = regex;
        this.showOn = showOn;
        this.displayByOffice365 = displayByOffice365;
        this.displayByGoogleDocs = displayByGoogleDocs;
    }
}
