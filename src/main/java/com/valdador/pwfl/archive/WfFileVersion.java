package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The version of one archived file (a row of pm_file_versions, keyed by the file's id): its number,
 * the file it was made from, the newest file of its line, and its check-out state.
 */
@Entity
@Table(name = "pm_file_versions")
@Getter
@Setter
public class WfFileVersion {

    /**
     * A version is ready, or checked out for editing.
     */
    public enum State {
        STATE_READY, STATE_EDIT
    }

    @Id
    private Long id;

    @MapsId
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fileid")
    private WfFile file;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_fileid")
    private WfFile parentFile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "newest_fileid")
    private WfFile newestFile;

    private int version;

    private String state = State.STATE_READY.toString();

    @Column(name = "version_comment")
    private String comment;

    @Column(name = "checkout_username")
    private String checkOutUserName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "checkout_date")
    private Date checkOutDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "checkin_date")
    private Date checkInDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "replace_date")
    private Date replaceDate;
}
