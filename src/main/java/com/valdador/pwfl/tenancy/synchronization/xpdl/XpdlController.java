/*
 * Serves the multitenancy package screens. It lists stored packages with their versions as tree
 * nodes, reports out-of-sync clients and lists the XPDL files in the repository. It also loads,
 * unloads or refreshes a package on every synchronized tenant. Each change runs only while the
 * synchronization manager reports that everything is in sync, and check() runs afterwards in a
 * finally block, so the manager re-evaluates the state even after a failure on one tenant. The
 * synchronize endpoint works the other way round and acts only when the manager reports out of
 * sync.
 */
package com.valdador.pwfl.tenancy.synchronization.xpdl;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.tenancy.Tenant;
import com.valdador.pwfl.tenancy.TenantRegistry;
import com.valdador.pwfl.tenancy.support.TenantAction;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.XpdlDataService;
import com.valdador.pwfl.web.dto.multitenancy.ClientNodeDto;
import com.valdador.pwfl.web.dto.multitenancy.PackageNodeDto;
import com.valdador.pwfl.web.dto.multitenancy.PackageVersionNodeDto;
import com.valdador.pwfl.web.dto.multitenancy.TreeNodeDto;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("multitenancy/packages")
public class XpdlController {

    @Autowired
    private XpdlSynchronizationManager synchronizationManager;
    @Autowired
    private XpdlDataService dataService;
    @Autowired
    private TenantRegistry tenantRegistry;

    /**
     * Builds one package node per package id, each with one child per stored version; for example,
     * a package with versions 1 and 3 yields a node with two version children. Node order follows
     * the map returned by the data service.
     */
    @ResponseBody
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public List<TreeNodeDto> getPackages() {
        Map<String, Collection<Long>> packagesWithVersions = dataService.getAllXpdlIdWithVersions();
        List<TreeNodeDto> packages = new ArrayList<>(packagesWithVersions.size());
        for (String packageId : packagesWithVersions.keySet()) {
            PackageNodeDto packageNode = new PackageNodeDto(packageId);
            Collection<Long> versions = packagesWithVersions.get(packageId);
            List<PackageVersionNodeDto> packageVersions = new ArrayList<>(versions.size());
            for (Long version : versions) {
                packageVersions.add(new PackageVersionNodeDto(packageId, version));
            }
            packageNode.setChildren(packageVersions);
            packages.add(packageNode);
        }
        return packages;
    }

    @ResponseBody
    @RequestMapping(value = "/outOfSync", method = RequestMethod.GET)
    public List<ClientNodeDto> getOutOfSyncPackages() {
        return synchronizationManager.getOutOfSyncClients();
    }

    @ResponseBody
    @RequestMapping(value = "/xpdls", method = RequestMethod.GET)
    public List<String> getXpdls() {
        // Returns bare file names from the repository directory, keeping only those with the xpdl
        // extension.
        File xpdlDir = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
        String[] xpdls = xpdlDir.list();
        List<String> files = new ArrayList<>(xpdls.length);
        for (String fileName : xpdls) {
            if (FilenameUtils.isExtension(fileName, "xpdl")) {
                files.add(fileName);
            }
        }
        return files;
    }

    @ResponseBody
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    public void loadPackage(@RequestParam String name) throws Exception {
        // When the manager reports out of sync, the request does nothing and returns without an
        // error.
        if (!synchronizationManager.isOutOfSync()) {
            try {
                // Tylko nazwa pliku, bez wychodzenia poza repozytorium
                final String path = XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + FilenameUtils.getName(name);
                // The path is built once, outside the Runnable, so every tenant loads the same
                // repository file.
                TenantAction.get().everyTenant(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Odświeżenie sharka na wybranej bazie
                            Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();

                            // Wgranie pakietu na każdej bazie
                            XpdlPackageManager.getInstance().loadPackage(path);
                        } catch (Exception e) {
                            // Failures are rethrown as an Error naming the current tenant. The
                            // Error leaves the Runnable and stops everyTenant at that tenant, so
                            // later tenants are left untouched, while everyTenant still restores
                            // the original tenant.
                            throw new Error("Nie udało się załadować pakietu na bazie: [" + TenancyContext.getTenant().getIdentifier() + "]", e);
                        }
                    }
                });
            } finally {
                synchronizationManager.check();
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/unload", method = RequestMethod.POST)
    public RestResult unloadPackage(@RequestParam final String id, @RequestParam final String version) throws Exception {
        boolean success = true;
        if (!synchronizationManager.isOutOfSync()) {
            // The package is looked up once, in the current tenant's context, and that same object
            // is then checked against every tenant.
            org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(id, version);
            // Unloading is refused when any tenant still has created processes of this package;
            // the result is then false, just as it is when the manager reports out of sync.
            if (canPackageBeClosed(pack)) {
                try {
                    TenantAction.get().everyTenant(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Odświeżenie sharka na wybranej bazie
                                Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();

                                // Wyładowanie pakietu na każdej bazie
                                XpdlPackageManager.getInstance().closePackage(id, version);
                            } catch (Exception e) {
                                throw new Error("Nie udało się wyładować pakietu na bazie: [" + TenancyContext.getTenant().getIdentifier() + "]", e);
                            }
                        }
                    });
                } finally {
                    synchronizationManager.check();
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return new RestResult(success);
    }

    @ResponseBody
    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    public void refreshPackage(@RequestParam final String id) throws Exception {
        // Unlike unload, refresh has no per-tenant process check and returns nothing; when the
        // manager reports out of sync, it does nothing.
        if (!synchronizationManager.isOutOfSync()) {
            try {
                TenantAction.get().everyTenant(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Odświeżenie sharka na wybranej bazie
                            Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();

                            // Odświeżenie pakietu na każdej bazie
                            XpdlPackageManager.getInstance().updatePackage(id);
                        } catch (Exception e) {
                            throw new Error("Nie udało się odświeżyć pakietu na bazie: [" + TenancyContext.getTenant().getIdentifier() + "]", e);
                        }
                    }
                });
            } finally {
                synchronizationManager.check();
            }

        }
    }

    @ResponseBody
    @RequestMapping(value = "/synchronize", method = RequestMethod.POST)
    public void synchronizePackages() throws Exception {
        // The manager's synchronization runs only while it reports out of sync; otherwise the call
        // has no effect.
        if (synchronizationManager.isOutOfSync()) {
            synchronizationManager.synchronize();
        }
    }

    /**
     * Sprawdza czy definicja procesów nie ma otwartych na żadnej z baz. Bez tego nie ma możliwości zamknięcia pakietu xpdl.
     *
     * @param pack pakiet xpdl
     * @return flaga zalezna od tego czy instancje procesów istnieja na którejkolwiek z baz.
     * @throws BaseException
     */
    private boolean canPackageBeClosed(org.enhydra.shark.xpdl.elements.Package pack) throws BaseException {
        Long count;
        Tenant previousTenant = TenancyContext.getRealTenant();
        try {
            // Checks every registered tenant, including those marked unsynchronized that
            // everyTenant skips, and stops at the first tenant with a non-zero count.
            for (Tenant tenant : tenantRegistry.getTenants()) {
                TenancyContext.setTenant(tenant);
                count = DBManagement.getCreatedProcessesForPackageCount(pack);
                if (count > 0) {
                    return false;
                }
            }
            return true;
        } finally {
            // Restores the tenant that was active on entry, on both return paths and on any
            // exception.
            TenancyContext.setTenant(previousTenant);
        }
    }
}
