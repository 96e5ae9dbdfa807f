/*
 * JPA entity recording that one email address holds a grant of a given type on an archived file,
 * with a flag saying whether the grant is active. The unique constraint on fileid and email allows
 * one row per file and email pair, so a changed type or a deactivation must update the existing
 * row rather than insert another.
 */
package com.valdador.pwfl.google.drive.domain;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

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
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Entity
@Table(name = "pm_google_drive_file_grant", uniqueConstraints = @UniqueConstraint(name = "file_id_user_email_unique", columnNames = {
        "fileid", "email"
}))
@SequenceGenerator(name = "pm_google_drive_file_grant_id_seq", sequenceName = "pm_google_drive_file_grant_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GoogleDriveFileGrant {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_google_drive_file_grant_id_seq")
    private Long id;

    // Loaded eagerly with every grant; Lombok's @NonNull makes the generated setter and all-args
    // constructor (which the builder calls) throw NullPointerException on null.
    @JoinColumn(name = "fileid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NonNull
    private WfFile file;

    @Column(nullable = false)
    private String email;

    // Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private GoogleDriveFileGrantType type;

    // Boxed, yet the column forbids null, so it must be set before persisting.
    @Column(nullable = false)
    private Boolean active;
}
