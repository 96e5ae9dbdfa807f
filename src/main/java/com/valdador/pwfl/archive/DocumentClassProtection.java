package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How the document protections of a class are joined for one user or group: AND or OR.
 */
@Entity
@Table(name = "pm_docclass_protection")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassProtection {

    public static final String DEFAULT_LOGICAL_CONNECTION = DocumentClass.DEFAULT_LOGICAL_CONNECTION;

    @EmbeddedId
    private DocumentClassProtectionPk pk;

    @Column(name = "logical_connection")
    private String logicalConnection;
}
