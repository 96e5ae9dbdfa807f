/*
 * Reads every package's process definition ids from the shared XPDL package manager, keyed by
 * package details. With allVersions false it keeps, for each package id, only the entry whose
 * numeric version is highest.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProcessTypeFinder {

	public Map<PackageDetailsKey, List<String>> getAllProcessDefinitions(boolean allVersions) {
		Map<PackageDetailsKey, List<String>> allWorkflowProcessesDefIds = XpdlPackageManager.getInstance()
				.getAllProcessDefinitionIds();

		if (allVersions) {
			return allWorkflowProcessesDefIds;
		} else {
			return filterLatestVersions(allWorkflowProcessesDefIds);

		}
	}

	/**
	 * Builds a new map, scanning the kept entries for one with the same package id before each
	 * insert.
	 */
	private Map<PackageDetailsKey, List<String>> filterLatestVersions(
			Map<PackageDetailsKey, List<String>> processDefMap) {
		Map<PackageDetailsKey, List<String>> latestPackages = new HashMap<>();

		processDefMap.forEach((details, processDefIds) -> {
			// A linear search of kept entries; at most one entry per package id is ever present.
			Optional<Map.Entry<PackageDetailsKey, List<String>>> currentLatestPackage = latestPackages.entrySet().stream()
					.filter(entry -> details.getPackageId().equals(entry.getKey().getPackageId()))
					.findFirst();

			if (currentLatestPackage.isPresent()) {
					PackageDetailsKey currentPackage = currentLatestPackage.get().getKey();
					// Versions are parsed as longs, so a non-numeric version throws
					// NumberFormatException; numeric order means "10" beats "9".
					Long currentLatestVersion = Long.parseLong(currentPackage.getPackageVersion());
					Long version = Long.parseLong(details.getPackageVersion());
					// Example: kept version 2 and incoming 3 replace the entry with version 3;
					// incoming 1 or an equal 2 keeps the earlier entry.
					if (currentLatestVersion < version) {
						latestPackages.remove(currentPackage);
						latestPackages.put(details, processDefIds);
					}

			} else {
				latestPackages.put(details, processDefIds);
			}

		});

		return latestPackages;

	}

}
