/*
 * Keeps an in-memory registry of opened XPDL package versions and hands out parsed, read-only
 * package objects on demand. Parsed packages live in a small loading cache that is backed by a
 * byte-weighted cache of compressed raw XPDL; when both miss, the content is read from the xpdls
 * and xpdldata tables by id and version. synchronizePackages compares the repository's (id,
 * version) list with the registry, restores new versions through Hibernate and closes versions
 * that are gone. Opening a version also records per-process summaries (participants, variables,
 * subflows) that getAllVariablesForProcess and getSubflowsForProcess read. The version string
 * LAST_VERSION is turned into the highest numeric registered version before any cache lookup.
 */
package com.valdador.pwfl.xpdl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.xpdl.packages.ByteCompressor;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.data.XPDL;
import org.enhydra.shark.repositorypersistence.data.XPDLData;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlusworkflowXmlInterface extends XMLInterfaceForJDK13 {

	private static final Logger log = LoggerFactory.getLogger(PlusworkflowXmlInterface.class);

	/**
	 * Maps package id to one PackageDetails per opened version; a package counts as opened exactly
	 * when its id is a key here.
	 */
	private SetMultimap<String, PackageDetails> loadedPackages;

	/**
	 * Package id to file name in the XPDL repository directory, rebuilt from a directory scan and
	 * guarded by its own monitor rather than the instance lock.
	 */
	private ConcurrentHashMap<String, String> fileNames;

	/**
	 * Process summaries per opened version, filled by openPackage and removed together with the
	 * registry entry.
	 */
	private Map<PackageDetailsKey, List<ProcessDetails>> allProcessDefinitions;

	/**
	 * Parsed packages keyed by id and version; a miss runs the loader built in initPackageCache.
	 */
	private LoadingCache<PackageDetailsKey, org.enhydra.shark.xpdl.elements.Package> packageCache;

	/**
	 * Compressed raw XPDL per version, so a parsed package evicted from packageCache can be
	 * rebuilt without a database query.
	 */
	private Cache<PackageDetailsKey, byte[]> compressedXpdlsCache;

	public PlusworkflowXmlInterface() {
		super();
		// Runs before compressedXpdlsCache is assigned; this works because the loader reads that
		// field only when a load actually happens, after construction.
		initPackageCache();
		// The weigher counts compressed bytes, so the cache holds roughly 100,000,000 bytes in
		// total. An entry that is not read for a day is dropped.
		this.compressedXpdlsCache = CacheBuilder.newBuilder()
				.expireAfterAccess(1, TimeUnit.DAYS)
				.maximumWeight(100000000L)
				.weigher((PackageDetailsKey key, byte[] bytes) -> bytes.length)
				.build();
		this.loadedPackages = LinkedHashMultimap.create();
		this.fileNames = new ConcurrentHashMap<>();
		this.allProcessDefinitions = new HashMap<>();
	}

	private void initPackageCache() {
		// At most 50 parsed packages, each dropped after an hour without access; evicted entries
		// are rebuilt through load below.
		packageCache = CacheBuilder.newBuilder()
				.expireAfterAccess(1, TimeUnit.HOURS)
				.maximumSize(50)
				.build(new CacheLoader<PackageDetailsKey, org.enhydra.shark.xpdl.elements.Package>() {
					@Override
					public org.enhydra.shark.xpdl.elements.Package load(PackageDetailsKey detailsKey) {
						byte[] xpdlContent;
						// Prefers the compressed copy. Only when it is absent is the database
						// queried, and the fresh bytes are then compressed and kept for the next
						// rebuild.
						byte[] compressedData = compressedXpdlsCache.getIfPresent(detailsKey);
						if (compressedData == null) {
							log.info("Loading package from database " + detailsKey);
							xpdlContent = loadPackage(detailsKey);
							compressedXpdlsCache.put(detailsKey, ByteCompressor.compress(xpdlContent));
						} else {
							log.info("Uncompressing package " + detailsKey);
							xpdlContent = ByteCompressor.uncompress(compressedData);
						}
						String xpdl = new String(xpdlContent, StandardCharsets.UTF_8);
						org.enhydra.shark.xpdl.elements.Package packageObj = XpdlPackageUtils
								.parseXpdlToPackage(xpdl);
						// The version comes from the key, not from the XPDL text, so the same
						// content can be stamped with whatever version the registry asked for.
						packageObj.setInternalVersion(detailsKey.getPackageVersion());
						packageObj.setReadOnly(true);
						packageObj.initCaches();
						optimizeMemoryUsage(packageObj);
						return packageObj;
					}
				});
	}

	/**
	 * Guava returns an empty set, never null, for an unknown id, and the set is a live view of the
	 * registry.
	 */
	public Set<PackageDetails> getLoadedPackages(String packageId) {
		return loadedPackages.get(packageId);
	}

	/**
	 * Opens its own connection from the XPDL data source, closes it afterwards, and reports SQL
	 * errors unchecked.
	 */
	@SneakyThrows
	private byte[] loadPackage(PackageDetailsKey detailsKey) {
		try (Connection connection = XpdlDataSourceFactory.getDataSource().getConnection()) {
			return loadPackage(detailsKey, connection);
		}
	}

	@SneakyThrows
	private byte[] loadPackage(PackageDetailsKey detailsKey, Connection connection) {
		// In simulation the identifier column name comes from the simulation config instead of the
		// native database dialect.
		String sharkObjectIdColumn = SimulationUtils.isInSimulation()
				? SimulationDatabaseConfig.SHARK_OBJECT_ID_COLUMN
				: NativeDatabase.getSharkObjectIdColumnName();

		// The column name is concatenated into the SQL because identifiers cannot be bound, while
		// id and version are bound parameters.
		String xpdlQuery = "SELECT xpdldata.xpdlcontent FROM xpdls, xpdldata"
				+ " WHERE xpdls.xpdlid = ?"
				+ " AND xpdls.xpdlversion = ?"
				+ " AND xpdls." + sharkObjectIdColumn + " = xpdldata.xpdl";
		try (PreparedStatement statement = connection.prepareStatement(xpdlQuery)) {
			statement.setString(1, detailsKey.getPackageId());
			statement.setString(2, detailsKey.getPackageVersion());
			try (ResultSet result = statement.executeQuery()) {
				// Only the first matching row is read.
				if (result.next()) {
					return result.getBytes(1);
				}
			}
		}
		// Reached when no row matches. When this runs inside the cache loader, the exception
		// reaches callers wrapped in UncheckedExecutionException.
		throw new RuntimeException("Package " + detailsKey.getPackageId() + ", version "
				+ detailsKey.getPackageVersion() + " doesn't exist in database");
	}

	/**
	 * Resolves many versions at once: cached ones are taken as they are, and all misses are read
	 * over one connection and parsed, which also puts them into packageCache.
	 */
	private synchronized List<org.enhydra.shark.xpdl.elements.Package> loadPackages(
			Collection<PackageDetails> packageDetailsList) {
		List<PackageDetails> packagesToLoad = new LinkedList<>();
		// getIfPresent never triggers the loader, so misses are only collected here. The result
		// holds cached packages first, with the newly parsed ones appended after them.
		List<org.enhydra.shark.xpdl.elements.Package> alreadyLoadedPackages = packageDetailsList.stream()
				.map(details -> {
					org.enhydra.shark.xpdl.elements.Package packageObj = packageCache.getIfPresent(details);
					if (packageObj == null) {
						packagesToLoad.add(details);
					}
					return packageObj;
				})
				.filter(packageObj -> packageObj != null)
				.collect(Collectors.toCollection(LinkedList::new));

		if (!packagesToLoad.isEmpty()) {
			// All missing versions are read inside one Hibernate JDBC connection supplied by
			// TransactionWrapper rather than one connection per package.
			TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
				log.info("Loading {} packages from database", packagesToLoad.size());
				// Collectors.toMap throws IllegalStateException if the input repeats the same
				// details. The resulting map carries no order, so freshly parsed packages come
				// back in no fixed order.
				Map<PackageDetails, byte[]> packagesMap = packagesToLoad.stream().map(details -> {
					byte[] content = loadPackage(details, connection);
					return new AbstractMap.SimpleEntry<>(details, content);
				}).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
				log.info("Parsing {} XPDL packages", packagesToLoad.size());
				alreadyLoadedPackages.addAll(parsePackages(packagesMap));
			});
		}

		return alreadyLoadedPackages;
	}

	/**
	 * Parses each raw XPDL entry, stamps the version, makes it read-only and optimised, and stores
	 * it in packageCache. The compressed cache is not filled here.
	 */
	public List<org.enhydra.shark.xpdl.elements.Package> parsePackages(Map<PackageDetails, byte[]> packagesMap) {
		return packagesMap.entrySet().stream()
				.map(entry -> {
					PackageDetails details = entry.getKey();
					byte[] content = entry.getValue();
					String xpdl = new String(content, StandardCharsets.UTF_8);
					org.enhydra.shark.xpdl.elements.Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
					packageObj.setInternalVersion(details.getPackageVersion());
					packageObj.setReadOnly(true);
					packageObj.initCaches();
					optimizeMemoryUsage(packageObj);
					packageCache.put(details, packageObj);
					return packageObj;
				})
				.collect(Collectors.toList());
	}

	/**
	 * Drops the registry and the process summaries; the file-name map is left as it is.
	 */
	public synchronized void closeAllPackages() {
		loadedPackages.clear();
		allProcessDefinitions.clear();
		packageCache.cleanUp();
		compressedXpdlsCache.cleanUp();
	}

	/**
	 * Removes one registered version from the registry, the process summaries and both caches, and
	 * returns its parsed package, or null if it was not registered or could not be loaded.
	 */
	public synchronized org.enhydra.shark.xpdl.elements.Package closePackageVersion(String packageId,
			String packageVersion) {
		log.info("Closing package: id {}, version {}", packageId, packageVersion);
		PackageDetailsKey detailsKey = new PackageDetailsKey(packageId, packageVersion);
		org.enhydra.shark.xpdl.elements.Package packageObj = null;
		// An unregistered id or version changes nothing and returns null.
		if (loadedPackages.containsEntry(packageId, detailsKey)) {
			try {
				// Loaded before removal so the caller still gets the object. A load failure is
				// only logged, and the version is still removed.
				packageObj = getPackage(detailsKey);
			} catch (UncheckedExecutionException e) {
				log.error(e.getMessage(), e);
			}
			loadedPackages.remove(packageId, detailsKey);
			allProcessDefinitions.remove(detailsKey);
			packageCache.invalidate(detailsKey);
			compressedXpdlsCache.invalidate(detailsKey);
		}
		return packageObj;
	}

	/**
	 * Closes every registered version of one id, returning their parsed packages; an unopened id
	 * yields an empty list.
	 */
	public synchronized List<org.enhydra.shark.xpdl.elements.Package> closePackages(String packageId) {
		if (!isPackageOpened(packageId)) {
			return new ArrayList<>();
		}
		List<PackageDetails> detailsToRemove = loadedPackages.get(packageId).stream()
				.filter(details -> details.getPackageId().equals(packageId))
				.collect(Collectors.toList());
		// Parsed before the caches are invalidated so the closed packages can still be returned,
		// which may mean reading them from the database first.
		List<org.enhydra.shark.xpdl.elements.Package> packagesList = loadPackages(detailsToRemove).stream()
				.filter(packageObj -> packageObj != null)
				.collect(Collectors.toList());
		detailsToRemove.forEach(details -> allProcessDefinitions.remove(details));
		detailsToRemove.forEach(details -> loadedPackages.remove(packageId, details));
		packageCache.invalidateAll(detailsToRemove);
		compressedXpdlsCache.invalidateAll(detailsToRemove);
		return packagesList;
	}

	/**
	 * Returns an empty string when no file in the repository directory maps to the package id.
	 */
	public synchronized String getAbsoluteFilePath(org.enhydra.shark.xpdl.elements.Package packageObj) {
		String fileName = getPackageFileName(packageObj.getId());
		if (fileName == null) {
			return "";
		}
		return XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator
				+ fileName
				+ ".xpdl";
	}

	/**
	 * Returns the live values view of the concurrent map, not a snapshot.
	 */
	public synchronized Collection<String> getAllPackageFilenames() {
		return fileNames.values();
	}

	public synchronized Collection<String> getAllPackageIds() {
		return loadedPackages.keySet();
	}

	/**
	 * May read from the database every registered version that is not cached. With more than 50
	 * versions, packageCache cannot hold them all at once.
	 */
	public synchronized Collection<org.enhydra.shark.xpdl.elements.Package> getAllPackages() {
		if (!loadedPackages.isEmpty()) {
			log.info("Loading all packages");
			return loadPackages(loadedPackages.values());
		}
		return new LinkedList<>();
	}

	/**
	 * Versions come back as strings in the order they were registered, since LinkedHashMultimap
	 * keeps insertion order.
	 */
	public Collection<String> getAllPackageVersions(String packageId) {
		if (!isPackageOpened(packageId)) {
			return new ArrayList<>();
		}
		return loadedPackages.get(packageId).stream()
				.filter(details -> details.getPackageId().equals(packageId))
				.map(PackageDetailsKey::getPackageVersion)
				.collect(Collectors.toList());
	}

	// gdy pakiet nie jest zamapowany, mapowanie nazw plikow jest budowane od nowa
	public String getPackageFileName(String packageId) {
		// Any miss rebuilds the whole mapping. An id that still has no file stays unmapped, so
		// each later call for it scans the directory again.
		if (!fileNames.containsKey(packageId)) {
			resolveAndCachePackagesFileNames();
		}
		return fileNames.get(packageId);
	}

	public void resolveAndCachePackagesFileNames() {
		// Locks on the map itself, so two rebuilds cannot interleave. Readers that do not take
		// this lock can see the map empty while it is refilled.
		synchronized (fileNames) {
			log.info("Mapping loaded packages with theirs file names.");
			fileNames.clear();
			File[] files = XpdlPackageManager.XPDL_REPOSITORY.listFiles(
					(file, name) -> name.toLowerCase().endsWith(".xpdl"));
			log.info("Found {} xpdl files: {}", files.length,
					Arrays.stream(files).map(file -> file.getName()).collect(Collectors.joining(", ")));
			for (File file : files) {
				String packageId = getIdFromFile(file.getAbsolutePath());
				// Only ids already in the registry get a mapping; files of packages that are not
				// opened are ignored.
				if (loadedPackages.containsKey(packageId)) {
					cacheFileName(packageId, file.getName());
				}
			}
			log.info("Resolved mappings: {}", StringUtils.join(fileNames));
		}
	}

	public void cacheFileName(String packageId, String fileName) {
		// put runs before the check, so on a conflict the newer file name has already replaced the
		// old one when the exception stops the scan.
		String oldFileName = fileNames.put(packageId, fileName);
		if (oldFileName != null && !oldFileName.equals(fileName)) {
			throw new RuntimeException("Katalog repozytorium: " + XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH
					+ " zawiera powtórzenia id pakietu. Katalog ten moze zawierać jedynie 1 plik o rozszerzeniu .xpdl z id="
					+ packageId);
		}
	}

	public synchronized org.enhydra.shark.xpdl.elements.Package getPackageByFilename(String fileName) {
		// Linear scan over the file names; the first entry with an equal value wins, and no match
		// gives null.
		Optional<Map.Entry<String, String>> packageIdEntry = fileNames.entrySet().stream()
				.filter(entry -> entry.getValue().equals(fileName))
				.findFirst();
		if (!packageIdEntry.isPresent()) {
			return null;
		}
		// Always returns the newest registered version of the matching id.
		return getPackageById(packageIdEntry.get().getKey());
	}

	public synchronized org.enhydra.shark.xpdl.elements.Package getPackageById(String packageId) {
		return getPackageByIdAndVersion(packageId, PackageDetails.LAST_VERSION);
	}

	public synchronized org.enhydra.shark.xpdl.elements.Package getPackageByIdAndVersion(String packageId,
			String version) {
		// Unopened ids give null with a warning, without touching the caches.
		if (isPackageOpened(packageId)) {
			return getPackage(new PackageDetailsKey(packageId, version));
		}
		log.warn("Package " + packageId + " is not loaded");
		return null;
	}

	/**
	 * Same as getPackageByIdAndVersion except that a cache miss builds the package without storing
	 * it in either cache.
	 */
	public synchronized org.enhydra.shark.xpdl.elements.Package getPackageByIdAndVersionByCachePeek(
			String packageId, String version) {
		if (isPackageOpened(packageId)) {
			return getPackageByCachePeek(new PackageDetailsKey(packageId, version));
		}
		log.warn("Package " + packageId + " is not loaded");
		return null;
	}

	/**
	 * LoadingCache.get wraps checked loader failures in ExecutionException, caught here as null.
	 * Unchecked ones, such as a missing database row, surface as UncheckedExecutionException.
	 */
	private synchronized org.enhydra.shark.xpdl.elements.Package getPackage(PackageDetailsKey detailsKey) {
		try {
			// Must run first because it rewrites the key's version, and the cache lookup depends
			// on the concrete version.
			resolvePackageVersion(detailsKey);
			return packageCache.get(detailsKey);
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	private synchronized org.enhydra.shark.xpdl.elements.Package getPackageByCachePeek(PackageDetailsKey detailsKey) {
		resolvePackageVersion(detailsKey);
		org.enhydra.shark.xpdl.elements.Package packageObj = packageCache.getIfPresent(detailsKey);
		if (packageObj != null) {
			return packageObj;
		}
		return loadByCachePeek(detailsKey);
	}

	/**
	 * Mirrors the cache loader but writes to neither cache, so a peeked package is rebuilt on
	 * every miss.
	 */
	private synchronized org.enhydra.shark.xpdl.elements.Package loadByCachePeek(PackageDetailsKey detailsKey) {
		byte[] xpdlContent;
		byte[] compressedData = compressedXpdlsCache.getIfPresent(detailsKey);
		if (compressedData == null) {
			log.info("Loading package from database {} by cache peek", detailsKey);
			xpdlContent = loadPackage(detailsKey);
		} else {
			log.info("Uncompressing package {} by cache peek", detailsKey);
			xpdlContent = ByteCompressor.uncompress(compressedData);
		}
		String xpdl = new String(xpdlContent, StandardCharsets.UTF_8);
		org.enhydra.shark.xpdl.elements.Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
		packageObj.setInternalVersion(detailsKey.getPackageVersion());
		packageObj.setReadOnly(true);
		packageObj.initCaches();
		optimizeMemoryUsage(packageObj);
		return packageObj;
	}

	/**
	 * For LAST_VERSION, replaces the key's version with the highest registered one. Versions
	 * compare as integers, so for registered "9" and "10" the result is "10", not the string
	 * maximum "9".
	 */
	private void resolvePackageVersion(PackageDetailsKey detailsKey) {
		if (detailsKey.getPackageVersion().equals(PackageDetails.LAST_VERSION)) {
			Collection<String> versions = getAllPackageVersions(detailsKey.getPackageId());
			// Throws NoSuchElementException if no version is registered, and NumberFormatException
			// for a non-numeric version.
			String latestVersion = Collections.max(versions, (version1, version2) -> {
				int version1Num = Integer.parseInt(version1);
				int version2Num = Integer.parseInt(version2);
				return Integer.compare(version1Num, version2Num);
			});
			// Changes the caller's key object in place.
			detailsKey.setPackageVersion(latestVersion);
		}
	}

	public synchronized boolean isPackageOpened(String packageId) {
		return loadedPackages.containsKey(packageId);
	}

	/**
	 * Registers a freshly restored package version and records its process summaries, so later
	 * lookups can find it by id and version.
	 */
	private void openPackage(org.enhydra.shark.xpdl.elements.Package packageObj, XPDL xpdlEntity) {
		log.info("Opening package: id {}, version {}", packageObj.getId(), packageObj.getInternalVersion());
		// Receives the versions already registered under this id, and it is created before the new
		// entry is added.
		PackageDetails packageDetails = new PackageDetails(packageObj,
				xpdlEntity.getXpdlUploadTime().toLocalDateTime(),
				loadedPackages.get(packageObj.getId()));
		loadedPackages.put(packageObj.getId(), packageDetails);
		allProcessDefinitions.put(packageDetails, getAllProcessDetails(packageObj));
		// Each external package reference is mapped from its href to a package id, unless the
		// package already holds a mapping for that href.
		for (Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
			String pathToExtPackage = ((ExternalPackage) externalPackageObj).getHref();
			String extPackageId = packageObj.getExternalPackageId(pathToExtPackage);
			if (extPackageId == null) {
				extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);
				packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
			}
		}
		// A translation failure is logged and does not stop the package from being opened.
		try {
			packageDetails.initTranslations(packageObj);
		} catch (Exception ex) {
			log.error("Cannot resolve translations for package {}, version {}", packageDetails.getPackageId(),
					packageDetails.getPackageVersion(), ex);
		}
	}

	/**
	 * Uses the class content of the entity's first XPDLData, and registers the package only when
	 * one was produced.
	 */
	public org.enhydra.shark.xpdl.elements.Package openPackageFromStream(XPDL xpdlEntity, boolean isFileStream) throws Exception {
		byte[] xpdlClassContent = ((XPDLData) xpdlEntity.getXpdlDatas().get(0)).getXpdlClassContent();
		org.enhydra.shark.xpdl.elements.Package packageObj = openPackageFromStream(xpdlClassContent, isFileStream);
		if (packageObj != null) {
			openPackage(packageObj, xpdlEntity);
		}

		return packageObj;
	}

	// dla isFileStream == true : tresc to tekst XPDL, ktory jest parsowany
	// dla isFileStream == false : tresc to zserializowany obiekt pakietu
	public org.enhydra.shark.xpdl.elements.Package openPackageFromStream(byte[] packageContent, boolean isFileStream)
			throws Exception {
		if (isFileStream) {
			String xpdl = new String(packageContent, StandardCharsets.UTF_8);
			return parseDocument(xpdl, false);
		}
		return (org.enhydra.shark.xpdl.elements.Package) XMLUtil.deserialize(packageContent);
	}

	/**
	 * Builds one summary per workflow process in the package, in the package's process order.
	 */
	private List<ProcessDetails> getAllProcessDetails(org.enhydra.shark.xpdl.elements.Package pack) {
		List<WorkflowProcess> processes = pack.getWorkflowProcesses().toElements();
		List<ProcessDetails> processDetails = processes.stream()
				.map(process -> {
					List<Participant> participants = process.getParticipants().toElements();
					Set<String> participantIds = participants.stream()
							.map(XMLCollectionElement::getId)
							.collect(Collectors.toSet());
					Map<String, Object> variables = process.getAllVariables();
					// The count covers every entry of getAllVariables, while the definitions list
					// below keeps only DataField entries, so the two can differ.
					long variablesSize = variables.size();
					List<VariableDefinitionValue> variableDefinitions = prepareVariableDefinitionsList(variables);
					Set<String> subflowIds = prepareSubflowIds(process);
					return new ProcessDetails(
							process.getId(),
							participantIds,
							Long.valueOf(variablesSize),
							variableDefinitions,
							subflowIds);

				})
				.collect(Collectors.toList());
		return processDetails;
	}

	/**
	 * Entries whose value is not a DataField are skipped.
	 */
	private List<VariableDefinitionValue> prepareVariableDefinitionsList(Map<String, Object> variables) {
		return variables.entrySet()
				.stream()
				.filter(entry -> entry.getValue() instanceof DataField)
				.map(entry -> {
					String variableId = entry.getKey();
					DataField dataField = (DataField) entry.getValue();
					VariableType type = VariableType.getVariableType(dataField);
					// The flag is true only when an ARRAY extended attribute exists and its value
					// parses as true, case-insensitively; so "TRUE" gives true, while "yes" or no
					// attribute gives false.
					boolean isArray = false;
					ExtendedAttribute extendedAttribute = dataField.getExtendedAttributes()
							.getFirstExtendedAttributeForName("ARRAY");
					if (Objects.nonNull(extendedAttribute)) {
						isArray = Boolean.parseBoolean(extendedAttribute.getVValue());
					}
					return new VariableDefinitionValue(variableId, type, isArray);
				})
				.collect(Collectors.toList());
	}

	/**
	 * Collects the ids of subflow processes referenced by the process's activities; a set, so
	 * repeated references collapse into one.
	 */
	private Set<String> prepareSubflowIds(WorkflowProcess process) {
		Set<String> subflowIds = new HashSet<>();
		Activities activities = process.getActivities();
		for (int i = 0; i < activities.size(); i++) {
			Activity activity = (Activity) activities.get(i);
			int activityType = activity.getActivityType();
			if (activityType == 3) { // 3 - subflow activity
				Implementation implementation = activity.getActivityTypes().getImplementation();
				subflowIds.add(implementation.getImplementationTypes().getSubFlow().getId());
			}
		}
		return subflowIds;
	}

	/**
	 * Logs only the registered package ids, not their versions.
	 */
	public void printDebug() {
		log.info("loadedPackages: " + String.join(", ", loadedPackages.keySet()));
	}

	@SneakyThrows
	// zwraca true jesli jakies nowe pakiety dodano
	public synchronized boolean synchronizePackages(RepositoryTransaction transaction) {
		try {
			List<PackageDetailsKey> packageDetailsKeys = getPackageDetails(transaction);

			// Computed over the repository's full list, so a newly added version that is not its
			// id's maximum is registered but not pre-cached.
			List<PackageDetailsKey> highestVersions = filterHighestVersions(packageDetailsKeys);

			// Both lists compare whole keys (id plus version) and are sorted in the keys' natural
			// order.
			List<PackageDetailsKey> toAdd = filterToAddPackages(packageDetailsKeys);
			List<PackageDetailsKey> toRemove = filterToRemovePackages(packageDetailsKeys);

			log.info("Loading {} packages", toAdd.size());
			for (PackageDetailsKey detailsKey : toAdd) {
				String packageId = detailsKey.getPackageId();
				String packageVersion = detailsKey.getPackageVersion();
				log.info("Loading package: id {}, version {}", packageId, packageVersion);
				// Restoring also registers the version through openPackageFromStream and
				// openPackage.
				org.enhydra.shark.xpdl.elements.Package packageObject = restorePackage(transaction, packageId,
						packageVersion);

				if (highestVersions.contains(detailsKey)) {
					log.info("Caching package {}, version {}", packageId, packageVersion);
					packageCache.put(new PackageDetailsKey(packageId, packageVersion), packageObject);
				}
			}
			log.info("Removing {} packages", toRemove.size());
			toRemove.forEach(details -> {
				log.info("Removing package: id {}, version {}",
						details.getPackageId(), details.getPackageVersion());
				// Removals run after additions, and each goes through closePackageVersion, so both
				// caches and the process summaries are cleared too.
				closePackageVersion(details.getPackageId(), details.getPackageVersion());
			});

			// Removals alone return false.
			return toAdd.size() > 0;
		} catch (Error | Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Reads the stored serialized package through the transaction's Hibernate session, opens it,
	 * and prepares it for use.
	 */
	private org.enhydra.shark.xpdl.elements.Package restorePackage(RepositoryTransaction transaction,
			String packageId, String packageVersion) throws Exception {
		Session session = ((HibernateRepositoryTransaction) transaction).getSession();
		XPDL xpdlEntity = getXPDLEntity(session, packageId, packageVersion);
		org.enhydra.shark.xpdl.elements.Package pack = openPackageFromStream(xpdlEntity, false);
		pack.initCaches();
		optimizeMemoryUsage(pack);
		// Detaches the entity so the session does not keep holding it after the package object has
		// been built.
		session.evict(xpdlEntity);
		return pack;
	}

	/**
	 * A missing row throws a checked Exception. Hibernate's uniqueResultOptional also throws when
	 * more than one row matches.
	 */
	private XPDL getXPDLEntity(Session session, String xpdlId, String xpdlVersion) throws Exception {
		return session
				.createQuery("from XPDL where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", XPDL.class)
				.setParameter("xpdlId", xpdlId)
				.setParameter("xpdlVersion", xpdlVersion)
				.uniqueResultOptional()
				.orElseThrow(() -> new Exception(String.format(
						"Could not find xpdl by id %s and version %s", xpdlId, xpdlVersion)));
	}

	/**
	 * Picks the newest version per id, comparing versions as longs: for (A,1), (A,3), (B,2) the
	 * result is (A,3), (B,2), in first-seen id order.
	 */
	private List<PackageDetailsKey> filterHighestVersions(List<PackageDetailsKey> packages) {
		List<String> packageIds = packages.stream()
				.map(PackageDetailsKey::getPackageId)
				.distinct()
				.collect(Collectors.toList());
		return packageIds.stream()
				.map(packageId -> {
					return packages.stream()
							.filter(details -> details.getPackageId().equals(packageId))
							.max(Comparator.comparingLong(details2 -> Long.parseLong(details2.getPackageVersion())))
							.get();
				})
				.collect(Collectors.toList());
	}

	/**
	 * Lists every (id, version) pair the repository persistence manager reports for this
	 * transaction.
	 */
	private List<PackageDetailsKey> getPackageDetails(RepositoryTransaction transaction)
			throws RepositoryException {
		RepositoryPersistenceManager repositoryManager =
				SharkEngineManager.getInstance().getRepositoryPersistenceManager();
		List<PackageDetailsKey> packageDetailsKeys = new LinkedList<>();
		for (String packageId : repositoryManager.getExistingXPDLIds(transaction)) {
			for (String packageVersion : repositoryManager.getXPDLVersions(transaction, packageId)) {
				packageDetailsKeys.add(new PackageDetailsKey(packageId, packageVersion));
			}
		}
		return packageDetailsKeys;
	}

	/**
	 * Registered versions with no equal key in the repository list.
	 */
	private List<PackageDetailsKey> filterToRemovePackages(List<PackageDetailsKey> packages) {
		return loadedPackages.values().stream()
				.filter(details -> packages.stream().noneMatch(newDetails -> details.equals(newDetails)))
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Repository versions with no equal entry among the registered versions of the same id.
	 */
	private List<PackageDetailsKey> filterToAddPackages(List<PackageDetailsKey> packages) {
		return packages.stream()
				.filter(newDetails -> loadedPackages.get(newDetails.getPackageId()).stream()
						.noneMatch(newDetails::equals))
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * The version arrives as a Long and is turned into its decimal string, so 3L looks up "3". An
	 * unrecorded version gives an empty list.
	 */
	public synchronized List<VariableDefinitionValue> getAllVariablesForProcess(String packageId, Long packageVersion,
			String processDefinitionId) {
		List<ProcessDetails> processDetailsList =
				getAllProcessDefinitions().get(new PackageDetailsKey(packageId, packageVersion.toString()));
		if (Objects.isNull(processDetailsList) || processDetailsList.isEmpty()) {
			return Collections.emptyList();
		}

		Optional<ProcessDetails> foundProcess = processDetailsList.stream()
				.filter(processDetails -> processDetails.getProcessDefinitionId().equals(processDefinitionId))
				.findFirst();
		if (foundProcess.isPresent()) {
			return foundProcess.get().getVariableDefinitions();
		}
		// A recorded version that lacks the process is treated as an error, unlike an unknown
		// version.
		throw new RuntimeException(
				"Cannot find variables for package " + packageId + " and process " + processDefinitionId);
	}

	// zwraca definicje procesu podprocesu na podstawie podanej definicji procesu nadrzednego i listy pol zmiennej
	// gdy lista pol zmiennej jest pusta zwracane sa bezwzglednie wszystkie podprocesy
	// Gdy definicja podprocesu nie zawiera wszystkich pol zmiennej, ktore sa podane na liscie, to podproces
	// jest pomijany
	public Set<String> getSubflowsForProcess(String processDefinitionId, List<String> variablesFields) {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		// Uses the last element of the version list that XpdlPackageManager returns for the
		// package.
		Integer lastPackageVersion = Iterables
				.getLast(XpdlPackageManager.getInstance().getPackageVersions(packageId));
		if (Objects.isNull(lastPackageVersion)) {
			return Collections.emptySet();
		}
		List<ProcessDetails> processDetailsList =
				getAllProcessDefinitions().get(new PackageDetailsKey(packageId, lastPackageVersion.toString()));
		if (Objects.isNull(processDetailsList) || processDetailsList.isEmpty()) {
			return Collections.emptySet();
		}

		Optional<ProcessDetails> foundProcess = processDetailsList.stream()
				.filter(processDetails -> processDetails.getProcessDefinitionId().equals(processDefinitionId))
				.findFirst();
		if (!foundProcess.isPresent()) {
			log.error("Cannot find subflows for process " + processDefinitionId);
			return Collections.emptySet();
		}

		Set<String> subflows = foundProcess.get().getSubflowIds();
		if (variablesFields.isEmpty()) { // brak pol zmiennej - zwracane sa wszystkie istniejace podprocesy
			return subflows;
		}
		// przypadek ze pola zmiennej niepuste
		// sprawdzam podprocesy
		Set<String> filteredSubflows = new HashSet<>();
		// Each subflow's variables are read from its own package, so the recorded process
		// summaries must exist for that package too.
		for (String subflow : subflows) {
			// A subflow may be defined in an external package: its variables are read from the
			// newest version of the package that defines it.
			String subflowPackageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(subflow);
			Integer subflowPackageVersion = Iterables
					.getLast(XpdlPackageManager.getInstance().getPackageVersions(subflowPackageId));
			List<String> variablesForSubflow = getAllVariablesForProcess(subflowPackageId, subflowPackageVersion.longValue(),
					subflow).stream()
							.map(VariableDefinitionValue::getId)
							.collect(Collectors.toList());
			// Matching is by variable id only: with fields [a, b], a subflow with variables [a, b,
			// c] is kept, and one with only [a] is dropped.
			if (variablesForSubflow.containsAll(variablesFields)) {
				filteredSubflows.add(subflow);
			}
		}
		return filteredSubflows;
	}

	/**
	 * In simulation the optimiser always runs. Otherwise it runs only when the
	 * OPTIMIZED_XPDL_PACKAGE experimental feature is enabled.
	 */
	private void optimizeMemoryUsage(org.enhydra.shark.xpdl.elements.Package packageObj) {
		if (SimulationUtils.isInSimulation()) {
			// if in simulation always optimize memory usage
			PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
			optimizer.optimizeMemoryUsage(packageObj);
			return;
		}
		Experimental experimental = ExperimentalConfiguration.getExperimentalInstance();
		if (experimental.hasFeature(ExperimentalFeature.OPTIMIZED_XPDL_PACKAGE)) {
			PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
			optimizer.optimizeMemoryUsage(packageObj);
		}
	}

	/**
	 * Empties both caches but keeps the registry, so the next lookup rebuilds packages from the
	 * database.
	 */
	public void invalidateCache() {
		log.info("Invalidating package cache");
		packageCache.invalidateAll();
		log.info("Invalidating compressed XPDL cache");
		compressedXpdlsCache.invalidateAll();
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public Map<PackageDetailsKey, List<ProcessDetails>> getAllProcessDefinitions() {
		return allProcessDefinitions;
	}

}
