/*
 * Keeps a registry of open XPDL package id/version pairs for the Shark engine and serves parsed
 * Package objects from a two-level Guava cache: parsed packages that expire an hour after last
 * access, backed by compressed XPDL bytes kept for a day, with the database as the final source.
 * Packages are registered in four ways: from a stream, through the deprecated recursive file open,
 * by copying another XMLInterface, or by comparing against the repository inside a transaction.
 * Closing a package removes it from the registry maps and from both caches. Lookups by id turn
 * LAST_VERSION into the numerically highest registered version before loading. Static helpers use
 * Javassist to rewrite Shark classes so that the engine creates this interface and sends XPDL
 * cache synchronization here.
 */
package com.valdador.pwfl.xpdl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.xpdl.packages.ByteCompressor;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import lombok.Getter;
import lombok.SneakyThrows;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlusworkflowXmlInterface extends XMLInterfaceForJDK13 {
	/**
	 * Registry of open packages; every other map and cache here is keyed by the same
	 * PackageDetails, so PackageDetails equality decides every lookup.
	 */
	private Set<PackageDetails> loadedPackages;
	/**
	 * Canonical file path per package; filled only by the file-based open and by synchronizing
	 * from another XMLInterface, so stream-opened packages have no entry.
	 */
	private Map<PackageDetails, String> filenameByPackage;
	private Map<PackageDetails, String> parentDirectoryByPackage;
	/**
	 * Process id and variable count per registered package, filled on open or synchronize; the
	 * Lombok getter hands out the live map.
	 */
	@Getter
	private Map<PackageDetails, List<ProcessDetails>> allProcessDefinitions;

	/**
	 * Parsed read-only packages; a miss goes through the loader built in initPackageCache.
	 */
	private LoadingCache<PackageDetails, Package> packageCache;
	/**
	 * Compressed raw XPDL, kept longer than parsed packages so that an evicted package can be
	 * rebuilt without a database query.
	 */
	private Cache<PackageDetails, byte[]> compressedXpdlsCache;
	
	private static final Logger log = LoggerFactory.getLogger(PlusworkflowXmlInterface.class);

	public PlusworkflowXmlInterface() {
		super();
		// The loader reads compressedXpdlsCache only when a load runs, so assigning that field
		// after this call is fine.
		initPackageCache();
		compressedXpdlsCache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.DAYS)
			.build();
		this.loadedPackages = new HashSet<>();
		this.filenameByPackage = new HashMap<>();
		this.parentDirectoryByPackage = new HashMap<>();
		this.allProcessDefinitions = new HashMap<>();
	}
	
	private void initPackageCache() {
		packageCache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.HOURS)
			.build(new CacheLoader<PackageDetails, Package>() {
				@SneakyThrows
			    public Package load(PackageDetails details) {
			    	// Example: the first get for (A,"3") misses here, queries the database and
			    	// stores compressed bytes; after an hour idle the parsed entry expires, and
			    	// the next get decompresses those bytes instead of querying again.
			    	byte[] compressedData = compressedXpdlsCache.getIfPresent(details);
			    	
			    	byte[] xpdlContent;
			    	if (compressedData == null) {
			    		log.debug("Loading package from database " + details);
			    		xpdlContent = loadPackage(details);
			    		compressedXpdlsCache.put(details, ByteCompressor.compress(xpdlContent));
			    	} else {
			    		log.debug("Uncompressing package " + details);
			    		xpdlContent = ByteCompressor.uncompress(compressedData);
			    	}
			    	
					String xpdl = new String(xpdlContent, StandardCharsets.UTF_8);    	
					Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
					// The internal version comes from the cache key, so getAbsoluteFilePath and
					// getParentDirectory rebuild the same key from the returned package.
					packageObj.setInternalVersion(details.getPackageVersion());
					packageObj.setReadOnly(true);
					packageObj.initCaches();
			        return packageObj;
			    }
			});
	}
	
	@SneakyThrows
	private byte[] loadPackage(PackageDetails details) {
		Connection connection = null;
    	try {
    		connection = DataSourceFactory.getDataSource().getConnection();
    		return loadPackage(details, connection);
    	} finally {
    		if (connection != null && !connection.isClosed()) {
    			connection.close();
    		}
    	} 
	}

	@SneakyThrows
	private byte[] loadPackage(PackageDetails details, Connection connection) {
		// The xpdls id column name differs by database, so NativeDatabase supplies it; only the
		// first matching row's content is read.
		String xpdlQuery = "SELECT xpdldata.xpdlcontent FROM xpdls, xpdldata WHERE xpdls.xpdlid = ? "
				+ "AND xpdls.xpdlversion = ? AND xpdls." + NativeDatabase.getSharkObjectIdColumnName()
				+ " = xpdldata.xpdl";

		try (PreparedStatement statement = connection.prepareStatement(xpdlQuery)) {
			statement.setString(1, details.getPackageId());
			statement.setString(2, details.getPackageVersion());

			try (ResultSet result = statement.executeQuery()) {
				if (result.next()) {
					return result.getBytes(1);
				} else {
					// Thrown from inside the cache loader as an unchecked exception, so Guava
					// wraps it as UncheckedExecutionException, and it passes through getPackage's
					// ExecutionException handler instead of turning into null.
					throw new RuntimeException(
							"Package " + details.getPackageId() + ", version " + details.getPackageVersion()
									+ " doesn't exist in database");
				}
			}
		}
	}

	@SneakyThrows
	private synchronized List<Package> loadPackages(Collection<PackageDetails> packageDetailsList) {
		List<PackageDetails> packagesToLoad = new LinkedList<>();

		// Take packages that are already cached
		List<Package> alreadyLoadedPackages = packageDetailsList.stream()
				.map(details -> {
					Package packageObj = packageCache.getIfPresent(details);
					if (packageObj == null) {
						// Side effect inside a sequential stream; packagesToLoad is complete by
						// the time collect returns.
						packagesToLoad.add(details);
					}
					return packageObj;
				})
				.filter(packageObj -> packageObj != null)
				.collect(Collectors.toCollection(LinkedList::new));

		// Load the remaining packages from the database
		if (!packagesToLoad.isEmpty()) {
			// One connection serves every miss rather than one per package.
			Connection connection = DataSourceFactory.getDataSource().getConnection();
			try {
				log.debug("Loading {} packages from database", packagesToLoad.size());
				Map<PackageDetails, byte[]> packagesMap = packagesToLoad.stream()
					.map(details -> {
						byte[] content = loadPackage(details, connection);
						return new AbstractMap.SimpleEntry<>(details, content);
					})
					.collect(Collectors.toMap(entry -> entry.getKey(),
							  entry -> entry.getValue()));
				
				log.debug("Parsing {} XPDL packages", packagesToLoad.size());
				alreadyLoadedPackages.addAll(parsePackages(packagesMap));
				
			} finally {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			}
		}

		return alreadyLoadedPackages;
	}

	/**
	 * Each package is tagged with its key's version, made read-only, has its caches initialized,
	 * and replaces any existing packageCache entry; the output follows the map's iteration order.
	 */
	public List<Package> parsePackages(Map<PackageDetails, byte[]> packagesMap) {
		return packagesMap.entrySet().stream()
				.map(entry -> {
					PackageDetails details = entry.getKey();
					byte[] content = entry.getValue();
					String xpdl = new String(content, StandardCharsets.UTF_8);
					Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
					packageObj.setInternalVersion(details.getPackageVersion());
					packageObj.setReadOnly(true);
					packageObj.initCaches();
					packageCache.put(details, packageObj);
					return packageObj;
				})
				.collect(Collectors.toList());
	}

	/**
	 * Guava cleanUp only runs pending maintenance such as dropping expired entries; live cached
	 * packages stay retrievable by key, unlike invalidateCache, which empties both caches.
	 */
	public synchronized void closeAllPackages() {
		this.loadedPackages.clear();
		this.filenameByPackage.clear();
		this.parentDirectoryByPackage.clear();
		this.allProcessDefinitions.clear();
		this.packageCache.cleanUp();
		this.compressedXpdlsCache.cleanUp();
	}
	
	@SneakyThrows
	public synchronized Package closePackageVersion(String packageId, String packageVersion) {
		log.debug("Closing package: id {}, version {}", packageId, packageVersion);
		
		PackageDetails details = new PackageDetails(packageId, packageVersion);
		Package packageObj = null;
		
		if (this.loadedPackages.contains(details)) {
			packageObj = getPackage(details);
			this.loadedPackages.remove(details);
			this.filenameByPackage.remove(details);
			this.parentDirectoryByPackage.remove(details);
			this.allProcessDefinitions.remove(details);
			packageCache.invalidate(details);
			compressedXpdlsCache.invalidate(details);
		}
		
		return packageObj;
	}

	@SneakyThrows
	public synchronized List<Package> closePackages(String packageId) {
		List<PackageDetails> detailsToRemove = loadedPackages.stream()
				.filter(details -> details.getPackageId().equals(packageId))
				.collect(Collectors.toList());

		List<Package> packagesList = loadPackages(detailsToRemove).stream()
				.filter(packageObj -> packageObj != null)
				.collect(Collectors.toList());

		detailsToRemove.forEach(details -> {
				this.filenameByPackage.remove(details);
				this.parentDirectoryByPackage.remove(details);
				this.allProcessDefinitions.remove(details);
		});

		this.loadedPackages.removeAll(detailsToRemove);
		this.packageCache.invalidateAll(detailsToRemove);
		this.compressedXpdlsCache.invalidateAll(detailsToRemove);

		return packagesList;
	}

	public synchronized String getAbsoluteFilePath(Package packageObj) {
		String packageId = packageObj.getId();
		String version = packageObj.getInternalVersion();

		// Runs only with assertions enabled; a non-numeric internal version then throws
		// NumberFormatException.
		assert Integer.parseInt(version) >= 0;
		PackageDetails details = new PackageDetails(packageId, version);

		// Null when the package was not opened from a file.
		return this.filenameByPackage.get(details);
	}

	public synchronized Collection<String> getAllPackageFilenames() {
		// A live view of the map's values, so it changes as packages are closed.
		return this.filenameByPackage.values();
	}

	public synchronized Collection<String> getAllPackageIds() {
		// Collected into a set, so an id with several versions appears once.
		return loadedPackages.stream()
				  	.map(details -> details.getPackageId())
				  	.collect(Collectors.toSet());
	}
	
	@SneakyThrows
	public synchronized Collection<Package> getAllPackages() {
		if (!loadedPackages.isEmpty()) {
			log.debug("Loading all packages");
			return loadPackages(loadedPackages);
		}
		return new LinkedList<>();
	}

	/**
	 * Versions come in set iteration order, unsorted; an unknown id yields an empty list.
	 * resolvePackageVersion relies on this for its maximum.
	 */
	public Collection<String> getAllPackageVersions(String packageId) {
		return loadedPackages.stream()
				.filter(details -> details.getPackageId().equals(packageId))
				.map(details -> details.getPackageVersion())
				.collect(Collectors.toList());
	}

	public synchronized Package getPackageByFilename(String filename) {
		// Canonicalizing matches the form stored by openPackageRecursively; the match is a linear
		// scan over all stored paths.
		String canonicalName = XMLUtil.getCanonicalPath(filename, "", false);

		Optional<PackageDetails> optionalDetails = filenameByPackage.entrySet().stream()
				.filter(entry -> entry.getValue().equals(canonicalName))
				.map(entry -> entry.getKey()).findFirst();

		if (optionalDetails.isPresent()) {
			return getPackage(optionalDetails.get());
		} else {
			return null;
		}
	}

	public synchronized Package getPackageById(String packageId) {
		// getPackage resolves this marker to the numerically highest registered version.
		return getPackageByIdAndVersion(packageId, PackageDetails.LAST_VERSION);
	}

	public synchronized Package getPackageByIdAndVersion(String packageId, String version) {
		// Checks only that some version of the id is registered; an explicit version that is not
		// registered still goes to the cache loader and the database.
		if (isPackageOpened(packageId)) {
			return getPackage(new PackageDetails(packageId, version));
		} else {
			log.warn("Package " + packageId + " is not loaded");
			return null;
		}
	}
	
	@SneakyThrows
	private synchronized Package getPackage(PackageDetails details) {
		try {	
			resolvePackageVersion(details);
			return packageCache.get(details);
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	private void resolvePackageVersion(PackageDetails details) {
		// Versions compare as integers, so "10" beats "9", unlike string order. Precondition: at
		// least one version of the id must be registered, or Collections.max throws
		// NoSuchElementException.
		if (details.getPackageVersion().equals(PackageDetails.LAST_VERSION)) {
			Collection<String> versions = getAllPackageVersions(details.getPackageId());
			String latestVersion = Collections.max(versions, (version1, version2) -> {
				int version1Num = Integer.parseInt(version1);
				int version2Num = Integer.parseInt(version2);

				if (version1Num > version2Num) {
					return 1;
				}
				if (version1Num < version2Num) {
					return -1;
				}

				// Versions are the same
				return 0;
			});

			// Mutates the caller's object, so the same details instance then carries the concrete
			// version used as the packageCache key.
			details.setPackageVersion(latestVersion);
		}
	}

	public synchronized String getParentDirectory(Package packageObj) {
		String packageId = packageObj.getId();
		String version = packageObj.getInternalVersion();

		assert Integer.parseInt(version) >= 0;
		// Null for packages not opened from a file.
		return this.parentDirectoryByPackage.get(new PackageDetails(packageId, version));
	}

	public synchronized boolean isPackageOpened(String packageId) {
		return loadedPackages.stream()
				.filter(packageDetails -> packageDetails.getPackageId().equals(packageId))
				.findFirst().isPresent();
	}

	/**
	 * Registers a package that came from a stream, recording its process details and adding
	 * external-package mappings that are missing. No filename or parent directory is stored, and a
	 * translation failure is only logged, so the package stays registered.
	 */
	private void openPackage(Package packageObj) {
		log.debug("Opening package: id {}, version {}", packageObj.getId(), packageObj.getInternalVersion());
		
		PackageDetails packageDetails = new PackageDetails(packageObj, loadedPackages);
		loadedPackages.add(packageDetails);
		allProcessDefinitions.put(packageDetails, getAllProcessDetails(packageObj));

		// Existing mappings are kept; only hrefs without an id get one derived from the href
		// itself.
		for (Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
			String pathToExtPackage = ((ExternalPackage) externalPackageObj).getHref();
			String extPackageId = packageObj.getExternalPackageId(pathToExtPackage);
			
			if (extPackageId == null) {
				extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);
				packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
			}
		}
		
		try {
			packageDetails.initTranslations(packageObj);
		} catch (Exception ex) {
			log.error("Cannot resolve translations for package {}, version {}",
					packageDetails.getPackageId(), packageDetails.getPackageVersion(), ex);
		}
	}

	/**
	 * When isFileStream is true, the bytes are UTF-8 XPDL text parsed by the inherited
	 * parseDocument; otherwise they are a serialized Package. A null result is returned without
	 * being registered.
	 */
	public Package openPackageFromStream(byte[] packageContent, boolean isFileStream) throws Exception {
		Package packageObj;
		
		if (isFileStream) {
			String xpdl = new String(packageContent, StandardCharsets.UTF_8);
			packageObj = parseDocument(xpdl, false);
		} else {
			packageObj = (Package) XMLUtil.deserialize(packageContent);
		}
		
		if (packageObj != null) {
			openPackage(packageObj);
		}
		
		return packageObj;
	}

	@Deprecated
	protected Package openPackageRecursively(String packageReference, boolean handleExternalPackages) {
		String oldPackage = packageReference;
		packageReference = XMLUtil.getCanonicalPath(packageReference, "", false);

		if (packageReference == null) {
			Set<String> errorSet = new HashSet<>();
			errorSet.add("File does not exist");
			parsingErrorMessages.put(oldPackage, errorSet);
			return null;
		}

		File file = new File(packageReference);

		// Prefers the canonical directory and falls back to the absolute one if canonicalization
		// throws; used as the base for relative external hrefs.
		String baseDirectory = null;
		try {
			baseDirectory = file.getParentFile().getCanonicalPath();
		} catch (Exception ex) {
			baseDirectory = file.getParentFile().getAbsolutePath();
		}

		// A file already registered returns its package instead of being parsed again.
		if (this.filenameByPackage.containsValue(packageReference)) {
			return getPackageByFilename(packageReference);
		} else {
			Package packageObj = parseDocument(packageReference, true);
			if (packageObj != null) {
				String packageId = packageObj.getId();
				String version = packageObj.getInternalVersion();
				assert Integer.parseInt(version) >= 0;

				boolean isPackageLoaded = loadedPackages.stream()
						.filter(details -> details.getPackageId().equals(packageId))
						.findFirst().isPresent();

				// A second file declaring an id that is already registered is rejected unless its
				// path is registered too.
				if (isPackageLoaded) {
					if (this.filenameByPackage.containsValue(packageReference)) {
						return getPackageById(packageId);
					} else {
						throw new RuntimeException("Can't open two packages with the same Id");
					}
				} else {
					PackageDetails details = new PackageDetails(packageId, version);
					
					// Registration happens before recursing into external packages, so a reference
					// cycle back to this file hits the containsValue check above and stops
					// recursing.
					this.loadedPackages.add(details);
					this.filenameByPackage.put(details, packageReference);
					
					try {
						this.parentDirectoryByPackage.put(details, file.getParentFile().getCanonicalPath());
					} catch (Exception ex) {
						this.parentDirectoryByPackage.put(details, file.getParentFile().getAbsolutePath());
					}

					for (Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
						String pathToExtPackage = ((ExternalPackage) externalPackageObj).getHref();
						String extPackageId = null;
						
						if (handleExternalPackages) {
							String path = XMLUtil.getCanonicalPath(pathToExtPackage, baseDirectory, false);
							Package extPkg = openPackageRecursively(path, handleExternalPackages);
							// If the external package could not be opened, the id falls back to
							// one derived from the href.
							extPackageId = extPkg != null ? extPkg.getId()
									: XMLUtil.getExternalPackageId(pathToExtPackage);
						} else {
							extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);
						}
						
						packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
					}
				}
			} else {
				log.error("Problems with parsing file " + packageReference);
			}

			return packageObj;
		}
	}

	@Deprecated
	public synchronized void synchronizePackages(XMLInterface xmlInterface) {
		closeAllPackages();
		
		Set<String> packageIds = new HashSet<>();
		
		Collection<Package> packages = xmlInterface.getAllPackages();
		packages.forEach(packageObj -> {
			String packageId = packageObj.getId();
			String packageVersion = packageObj.getInternalVersion();
			assert Integer.parseInt(packageVersion) >= 0;
			
			String absolutePath = xmlInterface.getAbsoluteFilePath(packageObj);
			String parentDirectory = xmlInterface.getParentDirectory(packageObj);
			
			PackageDetails details = new PackageDetails(packageId, packageVersion);
			
			this.loadedPackages.add(details);
			
			if (absolutePath != null) {
				this.filenameByPackage.put(details, absolutePath);
			}
			if (parentDirectory != null) {
				this.parentDirectoryByPackage.put(details, parentDirectory);
			}
			
			allProcessDefinitions.put(details, getAllProcessDetails(packageObj));
			packageIds.add(packageId);
		});
		
		log.debug("Caching {} packages after synchronizing", packageIds.size());
		// Only the package the other interface returns for each id is put in packageCache.
		// Example: A v1 and v2 give two registry entries but one cache entry, and the other
		// version is loaded from the database on first use.
		packageIds.forEach(packageId -> {
			Package packageObj = xmlInterface.getPackageById(packageId);
			String version = packageObj.getInternalVersion();

			assert Integer.parseInt(version) >= 0;
			PackageDetails details = new PackageDetails(packageId, version);
			packageCache.put(details, packageObj);
		});
	}
	
	private List<ProcessDetails> getAllProcessDetails(Package pack) {
		// The variable count is the size of getAllVariables, stored as a Long.
		List<WorkflowProcess> processes = pack.getWorkflowProcesses().toElements();
		return processes.stream()
				.map(process -> new ProcessDetails(process.getId(), 
						Long.valueOf(process.getAllVariables().size())))
				.collect(Collectors.toList());
	}

	public void printDebug() {
		log.debug("loadedPackages: " + loadedPackages);
		log.debug("packageByFilename: " + filenameByPackage);
		log.debug("parentDirectoryByPackage: " + parentDirectoryByPackage);
	}

	public static void overwriteSharkXmlInterface(Class<?> classPathClass) throws NotFoundException,
			CannotCompileException {

		// Adding the given class's class path lets the default pool find Shark classes visible to
		// that class's loader.
		ClassPool classPool = ClassPool.getDefault();

		ClassClassPath classPath = new ClassClassPath(classPathClass);
		classPool.insertClassPath(classPath);

		CtClass sharkEngineManagerClass = classPool.get("org.enhydra.shark.SharkEngineManager");

		CtMethod initMethod = sharkEngineManagerClass.getDeclaredMethod("init");

		// insertAfter code runs when init returns normally, replacing whatever xmlInterface init
		// assigned. toClass defines the edited class in a class loader, which Javassist can do
		// only if that loader has not already loaded it, so this must run before the engine class
		// is first used.
		initMethod.insertAfter("xmlInterface = new " + PlusworkflowXmlInterface.class.getName() + "();");

		sharkEngineManagerClass.toClass();
	}

	public static void overwriteSharkUtilities(Class<?> classPathClass) throws NotFoundException,
			CannotCompileException {

		ClassPool classPool = ClassPool.getDefault();

		ClassClassPath classPath = new ClassClassPath(classPathClass);
		classPool.insertClassPath(classPath);

		// $1 is Javassist's name for the method's first parameter; the cast needs the engine's
		// XMLInterface to be this class, so the init rewrite must already be in effect.
		String synchronizeXpdlCacheMethodContent = "return ((com.valdador.pwfl.xpdl.PlusworkflowXmlInterface)org.enhydra.shark.SharkEngineManager.getInstance().getXMLInterface()).synchronizePackages($1);";

		CtClass sharkUtilitiesClass = classPool.get("org.enhydra.shark.SharkUtilities");
		CtMethod synchronizeXpdlCacheMethod = sharkUtilitiesClass.getDeclaredMethod("synchronizeXPDLCache");

		synchronizeXpdlCacheMethod.setBody(synchronizeXpdlCacheMethodContent);

		sharkUtilitiesClass.toClass();
	}

	@SneakyThrows
	public synchronized boolean synchronizePackages(RepositoryTransaction transaction) {
		try {
			List<PackageDetails> packageDetails = getPackageDetails(transaction);
			List<PackageDetails> highestVersions = filterHighestVersions(packageDetails);
			List<PackageDetails> toAdd = filterToAddPackages(packageDetails);
			List<PackageDetails> toRemove = filterToRemovePackages(packageDetails);
			
			log.debug("Loading {} packages", toAdd.size());
			for (PackageDetails details : toAdd) {
				String packageId = details.getPackageId();
				String packageVersion = details.getPackageVersion();
				
				log.debug("Loading package: id {}, version {}", packageId, packageVersion);
				Package packageObject = restorePackage(transaction, packageId, packageVersion);
				
				if (highestVersions.contains(details)) {
					log.debug("Caching package {}, version {}", packageId, packageVersion);
					// Lower versions added in the same pass are registered but not cached, so
					// their first use loads them from the database.
					packageCache.put(new PackageDetails(packageId, packageVersion), packageObject);
				}
			}
			
			log.debug("Removing {} packages", toRemove.size());
			toRemove.forEach(details -> {
				log.debug("Removing package: id {}, version {}", details.getPackageId(), details.getPackageVersion());
				closePackageVersion(details.getPackageId(), details.getPackageVersion());
			});
			
			return toAdd.size() > 0;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}
	
	/**
	 * openPackageFromStream with false deserializes the repository's serialized object and also
	 * registers it through openPackage.
	 */
	private Package restorePackage(RepositoryTransaction transaction, String packageId,
			String packageVersion) throws Exception {
		RepositoryPersistenceManager manager = SharkEngineManager.getInstance()
				.getRepositoryPersistenceManager();
		Package pack = openPackageFromStream(
				manager.getSerializedXPDLObject(transaction, packageId, packageVersion), false);
		pack.initCaches();
		return pack;
	}
	
	/**
	 * For each distinct id, keeps the entry with the largest version parsed as a long; get()
	 * cannot fail because each id came from the same list.
	 */
	private List<PackageDetails> filterHighestVersions(List<PackageDetails> packages) {
		List<String> packageIds = packages.stream()
				  .map(details -> details.getPackageId())
				  .distinct()
				  .collect(Collectors.toList());
		return packageIds.stream()
				.map(packageId -> packages.stream()
					.filter(details -> details.getPackageId().equals(packageId))
					.max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())))
					.get())
				.collect(Collectors.toList());
	}

	/**
	 * One entry per version per id, all read within the given transaction.
	 */
	private List<PackageDetails> getPackageDetails(RepositoryTransaction transaction) 
			throws RepositoryException {
		
		RepositoryPersistenceManager repositoryManager =
				SharkEngineManager.getInstance().getRepositoryPersistenceManager();
		
		List<PackageDetails> packageDetails = new LinkedList<>();
	    for (String packageId : repositoryManager.getExistingXPDLIds(transaction)) {
	        for (String packageVersion : repositoryManager.getXPDLVersions(transaction, packageId)) {
	            packageDetails.add(new PackageDetails(packageId, packageVersion));
	        }
	    }
	    return packageDetails;
	}
	
	/**
	 * Both filters rely on PackageDetails.equals for membership and on its natural ordering for
	 * sorted(), which gives a stable processing order.
	 */
	private List<PackageDetails> filterToRemovePackages(List<PackageDetails> packages) {
		return loadedPackages.stream()
				  .filter(details -> !packages.stream().anyMatch(newDetails -> details.equals(newDetails)))
				  .sorted()
				  .collect(Collectors.toList());
	}
	
	private List<PackageDetails> filterToAddPackages(List<PackageDetails> packages) {
		return packages.stream()
				  .filter(newDetails -> !loadedPackages.stream().anyMatch(details -> newDetails.equals(details)))
				  .sorted()
				  .collect(Collectors.toList());
	}

	/**
	 * Empties both caches but leaves the registry intact, so the next getPackage of a registered
	 * pair reloads from the database.
	 */
	public void invalidateCache() {
		log.debug("Invalidating package cache");
		packageCache.invalidateAll();
		
		log.debug("Invalidating compressed XPDL cache");
		compressedXpdlsCache.invalidateAll();
	}

	/**
	 * Returns the live set, so changes by callers alter the registry directly.
	 */
	public Set<PackageDetails> getLoadedPackages() {
		return loadedPackages;
	}
}
