/*
 * Keeps the list of tenants whose stored XPDL packages or versions differ from the default
 * tenant's, and copies the versions they lack across. check reads the default tenant's packages
 * once, compares each other tenant's with them, and then replaces the list as a whole. synchronize
 * works only from that list, so it reaches a tenant only if the last check found it, and it ends
 * by checking again. Both methods are synchronized on the manager, so a check never runs in the
 * middle of a synchronization.
 */
package com.valdador.pwfl.tenancy.synchronization.xpdl;

import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.tenancy.support.TenantAction;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.XpdlDataService;
import com.valdador.pwfl.web.dto.multitenancy.ClientNodeDto;
import com.valdador.pwfl.web.dto.multitenancy.PackageNodeDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.enhydra.shark.SharkEngineManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells the tenants whose XPDL packages differ from the default tenant's (out of sync), and brings
 * them level: each gets the default tenant's package versions that it lacks.
 */
@Component
public class XpdlSynchronizationManager {

    @Autowired
    private XpdlDataService dataService;
    @Autowired
    private TenantAction tenantAction;

    /**
     * The manager only ever replaces this list and never edits it, so a reader sees one whole
     * result; volatile makes the new list visible to other threads.
     */
    private volatile List<ClientNodeDto> outOfSyncClients = new ArrayList<>();

    public boolean isOutOfSync() {
        return !outOfSyncClients.isEmpty();
    }

    public List<ClientNodeDto> getOutOfSyncClients() {
        return outOfSyncClients;
    }

    /** Compares the packages and versions of every other synchronized tenant with the default tenant's. */
    public synchronized void check() {
        Map<String, Collection<Long>> expected = defaultPackages();
        List<ClientNodeDto> clients = new ArrayList<>();
        tenantAction.everyNotDefaultTenant(() -> {
            Map<String, Collection<Long>> packages = dataService.getAllXpdlIdWithVersions();
            List<PackageNodeDto> differing = new ArrayList<>();
            // Walks the union of both sides' package ids in sorted order. A package that only one
            // side has compares null with a list, so it counts as differing: with default
            // {a=[1,2]} and tenant {a=[1], b=[1]}, both a and b are listed.
            TreeSet<String> packageIds = new TreeSet<>(expected.keySet());
            packageIds.addAll(packages.keySet());
            for (String packageId : packageIds) {
                if (!Objects.equals(expected.get(packageId), packages.get(packageId))) {
                    differing.add(new PackageNodeDto(packageId));
                }
            }
            if (!differing.isEmpty()) {
                ClientNodeDto client = new ClientNodeDto(TenancyContext.getTenant().getIdentifier());
                client.setChildren(differing);
                clients.add(client);
            }
        });
        outOfSyncClients = clients;
    }

    /** Stores in each out-of-sync tenant the default tenant's package versions that it lacks, oldest first, and checks again. */
    public synchronized void synchronize() {
        Map<String, Collection<Long>> expected = defaultPackages();
        Map<String, String> xpdls = new HashMap<>();
        // The package documents are read while the default tenant is current and keyed as
        // id#version (for example "p#3"), so each is fetched once and reused for every tenant that
        // lacks it.
        tenantAction.defaultTenant(() -> expected.forEach((packageId, versions) -> versions.forEach(
                version -> xpdls.put(packageId + "#" + version, SharkEngineManager.getInstance().getXPDL(packageId, String.valueOf(version))))));
        for (ClientNodeDto client : outOfSyncClients) {
            tenantAction.tenant(client.getId(), () -> {
                Map<String, Collection<Long>> packages = dataService.getAllXpdlIdWithVersions();
                // Versions are uploaded in the default tenant's order, oldest first. Versions that
                // the tenant has beyond the default's are left in place, so such a tenant is still
                // listed by the closing check.
                expected.forEach((packageId, versions) -> versions.stream()
                        .filter(version -> !packages.getOrDefault(packageId, List.of()).contains(version))
                        .forEach(version -> SharkEngineManager.getInstance().uploadPackage(xpdls.get(packageId + "#" + version))));
                // Called once per tenant, after all of its uploads.
                SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
            });
        }
        check();
    }

    private Map<String, Collection<Long>> defaultPackages() {
        Map<String, Collection<Long>> packages = new HashMap<>();
        // The default tenant's packages are copied into a map made here, because the callback
        // cannot assign a local variable of this method.
        tenantAction.defaultTenant(() -> packages.putAll(dataService.getAllXpdlIdWithVersions()));
        return packages;
    }
}
