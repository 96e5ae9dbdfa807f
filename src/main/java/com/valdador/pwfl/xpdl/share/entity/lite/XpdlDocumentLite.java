/*
 * JPA entity holding one user's saved process document: owner id, creation and modification
 * timestamps, the process map JSON as a byte LOB, and a process name. Ids come from the database
 * sequence declared on the class. Share records point back at it through
 * XpdlDocumentShare.xpdlDocument. Removing a document through the persistence context cascades
 * removal to those shares, and the share list is loaded lazily.
 */
package com.valdador.pwfl.xpdl.share.entity.lite;

import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_xpdl_document_lite")
@SequenceGenerator(name = "pm_xpdl_document_lite_id_seq", sequenceName = "pm_xpdl_document_lite_id_seq")
@Getter
@Setter
public class XpdlDocumentLite {

    private static final String JOIN_XPDL_DOCUMENT_SHARE = "documentShares";

    /**
     * AUTO with a named generator makes the provider draw ids from the
     * pm_xpdl_document_lite_id_seq sequence, so builders leave id null before saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_xpdl_document_lite_id_seq")
    private Long id;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "created_date")
    private LocalDateTime createdDate;

    @Column(name = "modified_date")
    private LocalDateTime modifiedDate;

    /**
     * Holds raw bytes, not text; the service fills it with String.getBytes(), so readers must
     * decode with the same charset.
     */
    @Lob
    @Column(name = "process_map_json")
    private byte[] processMapJson;

    @Column(name = "process_name")
    private String processName;

    /**
     * mappedBy makes the share's xpdl_id column the owner of this link, so adding to or removing
     * from this list alone writes nothing; only REMOVE cascades.
     */
    @OneToMany(mappedBy = "xpdlDocument", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    private List<XpdlDocumentShare> documentShares;
}
