/*
 * Describes one storage device by name, path and maximum size; two devices are equal, and hash
 * alike, exactly when their deviceName values are equal, whatever their path or size.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A storage device of the archive.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "deviceName", callSuper = false)
public class ConfigurationDtoDevice extends ConfigurationDtoConfigObject {

    private String deviceName;
    private String path;
    /**
     * A Long, so it stays null until set.
     */
    private Long maxSize;

    /**
     * Hands the name to the superclass and also keeps it in deviceName, the only field that
     * equality uses.
     */
    public ConfigurationDtoDevice(String deviceName) {
        super(deviceName);
        this.deviceName = deviceName;
    }
}
