/*
 * JPA entity for one share record of a process document: which user it concerns, a comment, when
 * it was written and its state. Many shares join to one document through the xpdl_id column, which
 * this side owns. The state is stored as its enum constant name, and the comment column length
 * comes from the public constant, so the two stay in step.
 */
package com.valdador.pwfl.xpdl.share.entity.share;

import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.entity.share.state.XpdlShareState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "pm_xpdl_document_share")
@SequenceGenerator(name = "pm_xpdl_document_share_id_seq", sequenceName = "pm_xpdl_document_share_id_seq")
public class XpdlDocumentShare {

    /**
     * Used as the comment column length below; text longer than this may be rejected or truncated
     * by the database.
     */
    public static final int ACCEPTANCE_COMMENT_OR_DESCRIPTION_LENGTH= 4000;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_xpdl_document_share_id_seq")
    private Long id;

    /**
     * Lazy, so the document is only loaded when accessed inside an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "xpdl_id")
    private XpdlDocumentLite xpdlDocument;

    @Column(name = "user_id")
    private String userId;

    /**
     * LocalDateTime carries no zone or offset, so the column stores whatever clock the caller
     * used.
     */
    @Column(name = "comment_date")
    private LocalDateTime commentDateUTc;

    @Column(name = "comment", length = ACCEPTANCE_COMMENT_OR_DESCRIPTION_LENGTH)
    private String comment;

    /**
     * STRING stores the constant's name, so renaming an XpdlShareState constant breaks existing
     * rows while reordering constants is harmless.
     */
    @Column(name = "state")
    @Enumerated(value = EnumType.STRING)
    private XpdlShareState state;
}
