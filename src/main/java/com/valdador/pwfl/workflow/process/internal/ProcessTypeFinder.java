/*
 * Returns the process definitions known to the XpdlPackageManager singleton, grouped by package
 * key. When allVersions is false, it keeps only the highest version of each package id.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProcessTypeFinder {

    public Map<PackageDetailsKey, List<ProcessDetails>> getAllProcessDefinitions(boolean allVersions) {
        // Copies the top-level map into a new HashMap, so the caller's map is separate; the lists
        // inside are still shared.
        Map<PackageDetailsKey, List<ProcessDetails>> allWorkflowProcessesDefIds = new HashMap<>(XpdlPackageManager.getInstance().getAllWorkflowProcessesDefIds());
        if (allVersions) {
            return allWorkflowProcessesDefIds;
        }
        return filterLatestVersions(allWorkflowProcessesDefIds);
    }

    /**
     * Keeps one entry per package id by comparing versions as numbers. For example, versions "2"
     * and "10" compare as 2 and 10, so "10" wins, whereas a string comparison would keep "2". On
     * equal versions the entry met first stays, and HashMap iteration order decides which that is.
     * Any non-numeric version string makes Long.parseLong throw NumberFormatException.
     */
    private Map<PackageDetailsKey, List<ProcessDetails>> filterLatestVersions(Map<PackageDetailsKey, List<ProcessDetails>> processDefMap)
    {
        Map<PackageDetailsKey, List<ProcessDetails>> latestPackages = new HashMap<>();
        processDefMap.forEach((details, packageIds) ->  {
            // Scans every kept entry for each input key, so the work grows with the square of the
            // number of packages.
            Optional<Map.Entry<PackageDetailsKey, List<ProcessDetails>>> currentLatestPackage = latestPackages.entrySet().stream()
                    .filter(entry -> details.getPackageId().equals(entry.getKey().getPackageId()))
                    .findFirst();

            if (currentLatestPackage.isPresent()) {
                PackageDetailsKey currentPackage = currentLatestPackage.get().getKey();
                Long currentLatestVersion = Long.parseLong(currentPackage.getPackageVersion());
                Long version = Long.parseLong(details.getPackageVersion());
                if (currentLatestVersion < version) {
                    latestPackages.remove(currentPackage);
                    latestPackages.put(details, packageIds);
                }
            }
            else {
                latestPackages.put(details, packageIds);
            }
        });
        return latestPackages;
    }

}
