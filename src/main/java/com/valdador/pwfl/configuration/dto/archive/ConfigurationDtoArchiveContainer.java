/*
 * Groups the archive configuration into four containers (storage devices, directories, document
 * classes and links), each created empty when the object is built.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The archive: devices, directories, document classes and document sets.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoArchiveContainer extends ConfigurationDtoConfigObject {

    /**
     * All four containers start as empty instances, so code can add to them at once; a setter can
     * still replace one, even with null.
     */
    private ConfigurationDtoDevicesContainer devices = new ConfigurationDtoDevicesContainer();
    private ConfigurationDtoDirectoriesContainer directories = new ConfigurationDtoDirectoriesContainer();
    private ConfigurationDtoDocumentClassesContainer docClasses = new ConfigurationDtoDocumentClassesContainer();
    private ConfigurationDtoLinksContainer links = new ConfigurationDtoLinksContainer();
}
