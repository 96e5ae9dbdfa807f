package com.valdador.pwfl.administration.application.onedrive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A OneDrive application: the folder of the drive into which the system puts its files, and
 * whether it is the default one.
 */
@Entity
@Table(name = "pm_one_drive_app")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OneDriveApplication {

    @Id
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(name = "is_default", nullable = false)
    private Boolean defaultConfiguration;

    @Column(name = "directory_name", nullable = false, length = 1024)
    private String directoryName;
}
