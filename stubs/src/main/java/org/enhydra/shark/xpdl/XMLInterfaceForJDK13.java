package org.enhydra.shark.xpdl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.enhydra.shark.InstanceTables;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Stand-in for the workflow engine: reads XPDL text, or the file it names, into a package, and
 * keeps in memory the package versions opened from the engine's repository.
 */
public class XMLInterfaceForJDK13 implements XMLInterface {

    private final Map<String, TreeMap<Long, Package>> opened = new ConcurrentHashMap<>();

    @Override
    public Package parseDocument(String toParse, boolean isFile) {
        try {
            String xpdl = isFile ? new String(Files.readAllBytes(Paths.get(toParse)), StandardCharsets.UTF_8) : toParse;
            Package pkg = XMLUtil.parse(xpdl);
            pkg.initCaches();
            return pkg;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read the XPDL package", e);
        }
    }

    /** The Id of the package that an XPDL file holds. */
    public String getIdFromFile(String xmlFile) {
        return parseDocument(xmlFile, true).getId();
    }

    /** Opens the repository's versions that are not open yet; returns whether any was. */
    @Override
    public synchronized boolean synchronizePackages(RepositoryTransaction t) {
        SharkEngineManager engine = SharkEngineManager.getInstance();
        RepositoryPersistenceManager repository = engine.getRepositoryPersistenceManager();
        boolean added = false;
        try {
            for (String packageId : repository.getExistingXPDLIds(t)) {
                for (String version : repository.getXPDLVersions(t, packageId)) {
                    if (getPackageByIdAndVersion(packageId, version) == null) {
                        Package pkg = parseDocument(engine.getXPDL(packageId, version), false);
                        pkg.setInternalVersion(version);
                        opened.computeIfAbsent(packageId, id -> new TreeMap<>()).put(Long.valueOf(version), pkg);
                        InstanceTables.store(pkg);
                        added = true;
                    }
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return added;
    }

    @Override
    public boolean isPackageOpened(String packageId) {
        TreeMap<Long, Package> versions = opened.get(packageId);
        return versions != null && !versions.isEmpty();
    }

    @Override
    public Collection<String> getAllPackageIds() {
        Collection<String> ids = new ArrayList<>();
        opened.keySet().stream().filter(this::isPackageOpened).forEach(ids::add);
        return ids;
    }

    @Override
    public synchronized Collection<String> getAllPackageVersions(String packageId) {
        Collection<String> versions = new ArrayList<>();
        if (isPackageOpened(packageId)) {
            opened.get(packageId).keySet().forEach(version -> versions.add(String.valueOf(version)));
        }
        return versions;
    }

    @Override
    public synchronized Package getPackageById(String packageId) {
        return isPackageOpened(packageId) ? opened.get(packageId).lastEntry().getValue() : null;
    }

    @Override
    public synchronized Package getPackageByIdAndVersion(String packageId, String version) {
        return isPackageOpened(packageId) ? opened.get(packageId).get(Long.valueOf(version)) : null;
    }

    @Override
    public synchronized Package closePackageVersion(String packageId, String version) {
        return isPackageOpened(packageId) ? opened.get(packageId).remove(Long.valueOf(version)) : null;
    }
}
