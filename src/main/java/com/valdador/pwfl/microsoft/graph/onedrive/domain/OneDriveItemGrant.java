/*
 * JPA entity for one OneDrive permission grant on an archived WfFile, stored in
 * pm_one_drive_item_grant. The unique constraint allows at most one row per file and email pair.
 * Lombok generates the accessors, the builder and both constructors. Because the file field is
 * marked @NonNull, the generated setter and the all-args constructor, which the builder also uses,
 * reject a null file.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.domain;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;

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
@Table(name = "pm_one_drive_item_grant", uniqueConstraints = {@UniqueConstraint(name = "file_id_user_email_unique", columnNames = {"fileid", "email"})})
@SequenceGenerator(name = "pm_one_drive_item_grant_id_seq", sequenceName = "pm_one_drive_item_grant_id_seq")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class OneDriveItemGrant {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_one_drive_item_grant_id_seq")
    private Long id;

    // Loaded eagerly, so reading any grant also loads its WfFile.
    @JoinColumn(name = "fileid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NonNull
    private WfFile file;

    // Second half of the file_id_user_email_unique key.
    @Column(nullable = false)
    private String email;

    // Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private OneDriveItemGrantType type;

    private String url;

    private Boolean requireSignInToView;
}
