/*
 * Reads every stored archive device and turns each into its transfer DTO, sorted by the DTO's
 * metadata display value. convertToDto is package-visible, so the directory export reuses it to
 * embed a directory's device.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DeviceDao;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The archive's devices in their transfer form: the name, the path and the size.
 */
@Component
public class ConfigurationExportDevices {

    @Autowired
    private DeviceDao deviceDao;

    @Transactional
    public List<ConfigurationDtoDevice> exportConfiguration() {
        // Sorting happens after mapping, so the order follows the DTO's display value and not the
        // DAO's order. The read runs inside a transaction.
        return deviceDao.getAll().stream().map(ConfigurationExportDevices::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    static ConfigurationDtoDevice convertToDto(Device device) {
        ConfigurationDtoDevice dto = new ConfigurationDtoDevice(device.getDeviceName());
        dto.setPath(device.getDevicePath());
        dto.setMaxSize(device.getDeviceSize());
        return dto;
    }
}
