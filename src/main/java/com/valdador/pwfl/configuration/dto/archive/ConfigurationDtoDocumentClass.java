/*
 * Holds the settings of one document class. They cover the directory that stores it, flags for
 * compression, encoding and indexing, cipher settings, a maximum file size, expiration, and an
 * order id. It also holds nested containers of indexes, actions, rights, protections, condition
 * protections, their user and group connections, and associations to other classes. Every nested
 * container is created empty, so a new document class has all of them ready to fill.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class of the archive.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClass extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    /**
     * Holds the directory object itself, not its name.
     */
    private ConfigurationDtoDirectory docClassDirectory;
    /**
     * With the no-argument constructor these three flags start false.
     */
    private boolean compressing;
    private boolean encoding;
    private boolean indexing;
    /**
     * Stored apart from the encoding flag; nothing in this class makes one depend on the other.
     */
    private String cipherAlgorithm;
    private Long keyLength;
    private Long maxFileSize;
    /**
     * Expiration and its type are both kept as plain strings, with no parsing here.
     */
    private String expiration;
    private String expirationType;
    private String logicalConnection;
    private Long orderId;
    private String ftsServerId;
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassIndex> indexes = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassAction> actions = new ConfigurationDtoContainer<>();
    /**
     * Rights use the dedicated ConfigurationDtoRightsContainer, while the other collections use
     * the generic container.
     */
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassProtection> protections = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassConditionProtection> conditionProtections = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassConditionProtectionConnection> conditionProtectionConnections = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassAssociation> associations = new ConfigurationDtoContainer<>();

    /**
     * The name is given to the superclass and also stored in name.
     */
    public ConfigurationDtoDocumentClass(String name) {
        super(name);
        this.name = name;
    }
}
