package com.valdador.pwfl.tenancy.synchronization.xpdl.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.springframework.stereotype.Service;

/**
 * The XPDL packages stored in the engine's repository of the current tenant.
 */
@Service
public class XpdlDataService {

    /** Each stored package id (in order) with its stored versions, oldest first. */
    @SneakyThrows
    public Map<String, Collection<Long>> getAllXpdlIdWithVersions() {
        RepositoryPersistenceManager repository = SharkEngineManager.getInstance().getRepositoryPersistenceManager();
        Map<String, Collection<Long>> packages = new TreeMap<>();
        for (String packageId : repository.getExistingXPDLIds(null)) {
            List<Long> versions = new ArrayList<>();
            for (String version : repository.getXPDLVersions(null, packageId)) {
                versions.add(Long.valueOf(version));
            }
            versions.sort(null);
            packages.put(packageId, versions);
        }
        return packages;
    }
}
