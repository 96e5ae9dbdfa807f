package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The key of a document class protection: the class, and the user or group it is given to.
 */
@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassProtectionPk implements Serializable {

    @Column(name = "docclassid")
    private Long docClassId;

    @Column(name = "is_group")
    private Boolean isGroup;

    @Column(name = "resourceid")
    private String resourceId;
}
