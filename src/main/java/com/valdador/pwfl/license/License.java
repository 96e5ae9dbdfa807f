package com.valdador.pwfl.license;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A licence loaded into the system: the encrypted licence file as it came, and the encrypted dates
 * of its creation and of the last check.
 */
@Entity
@Table(name = "pm_license")
@SequenceGenerator(name = "pm_license_seq", sequenceName = "pm_license_seq")
@Getter
@Setter
@NoArgsConstructor
public class License {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_license_seq")
    private Long id;

    private byte[] content;

    private byte[] dates;
}
