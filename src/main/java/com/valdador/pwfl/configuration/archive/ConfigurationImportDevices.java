/*
 * Imports device DTOs, matched by name against the devices already stored. Each matched DTO yields
 * the stored device; each unmatched one yields a device created through the archive storage
 * service. The result holds one device per DTO, in input order. Only the newly created devices are
 * logged and added to the audit.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DeviceDao;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports exported archive devices. Stored devices with the same name are reused, and the rest are
 * created, each with all of its size free.
 */
@Component
public class ConfigurationImportDevices {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDevices.class);
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private ArchiveStorageService storageService;

	@Transactional
	public List<Device> importConfiguration(List<ConfigurationDtoDevice> devicesDto, ConfigurationTransferAudit importAudit) {
		List<Device> importedDevices = new ArrayList<>();
		// The stored devices are loaded once, before the loop, and every DTO is matched against
		// this snapshot.
		List<Device> devicesInBase = deviceDao.getAll();
		for (ConfigurationDtoDevice deviceDto : devicesDto) {
			Optional<Device> deviceInBase = devicesInBase.stream()
					.filter(d -> d.getDeviceName().equals(deviceDto.getDeviceName())).findAny();
			if (deviceInBase.isPresent()) {
				// The stored device is used as it is: the DTO's path and size are ignored, and
				// nothing is audited.
				importedDevices.add(deviceInBase.get());
				continue;
			}
			Device device = new Device();
			device.setDeviceName(deviceDto.getDeviceName());
			device.setDevicePath(deviceDto.getPath());
			device.setDeviceSize(deviceDto.getMaxSize());
			try {
				storageService.createDevice(device);
			} catch (DeviceNotExistOnDiskException e) {
				// Wrapped as an unchecked IllegalArgumentException, which ends the whole import.
				// Under Spring's default rule for runtime exceptions, it also rolls back this
				// transaction.
				throw new IllegalArgumentException(e);
			}
			log.trace("[CONFIG TRANSFER] Device {} created", device.getDeviceName());
			importedDevices.add(device);
			// Only devices created in this call are recorded in the audit.
			importAudit.addElement(ConfigurationTransferAudit.ElementType.DEVICES, device.getDeviceName());
		}
		return importedDevices;
	}
}
