package com.talrarex.util;

import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The XPDL packages that the engine has opened: by id (its current version) or id and version, by
 * the process definitions they hold, and by a running process.
 */
public final class XpdlPackageManager {

	private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

	/** The folder of XPDL files that the engine's EXTERNAL_PACKAGES_REPOSITORY setting names. */
	public static final File XPDL_REPOSITORY = new File(
			Shark.getInstance().getProperties().getProperty("EXTERNAL_PACKAGES_REPOSITORY", "")).getAbsoluteFile();

	public static final String XPDL_REPOSITORY_ABSOLUTE_PATH = XPDL_REPOSITORY.getAbsolutePath();

	private XpdlPackageManager() {
	}

	public static XpdlPackageManager getInstance() {
		return INSTANCE;
	}

	private XMLInterface xml() {
		return SharkEngineManager.getInstance().getXMLInterface();
	}

	/** The engine's XPDL reader, the program's own (the engine's XMLInterfaceClassName setting). */
	public PlusworkflowXmlInterface getXmlInterface() {
		return (PlusworkflowXmlInterface) xml();
	}

	public List<String> getPackageIds() {
		return new ArrayList<>(xml().getAllPackageIds());
	}

	/** The opened versions of the package, oldest first. */
	public List<Integer> getPackageVersions(String packageId) {
		List<Integer> versions = new ArrayList<>();
		xml().getAllPackageVersions(packageId).forEach(version -> versions.add(Integer.valueOf(version)));
		versions.sort(Comparator.naturalOrder());
		return versions;
	}

	public Package getPackage(String packageId) {
		return xml().getPackageById(packageId);
	}

	public Package getPackage(String packageId, String version) {
		return xml().getPackageByIdAndVersion(packageId, version);
	}

	/**
	 * The current version of the package that defines the process; null when none does.
	 */
	public Package getPackageByProcessDefinitionId(String processDefinitionId) {
		for (String packageId : xml().getAllPackageIds()) {
			Package pack = getPackage(packageId);
			if (pack != null && pack.getWorkflowProcess(processDefinitionId) != null) {
				return pack;
			}
		}
		return null;
	}

	public String getPackageIdByProcessDefinitionId(String processDefinitionId) {
		Package pack = getPackageByProcessDefinitionId(processDefinitionId);
		return pack == null ? null : pack.getId();
	}

	/**
	 * The package version that the running process was started from.
	 */
	@SneakyThrows
	public Package getPackageByProcessId(SharkTransaction st, String processId) {
		// a process manager's name is package id, version and process definition id, joined by '#'
		String[] manager = SharkFunctions.getWfProcess(st, processId).manager(st).name(st).split("#");
		return getPackage(manager[0], manager[1]);
	}

	/** The package version that the process runs. */
	public Package getPackageByWfProcess(SharkTransaction st, WfProcess process) throws BaseException {
		return getPackageByProcessId(st, process.key(st));
	}

	/**
	 * The same, in an engine transaction of its own (or the thread's).
	 */
	public Package getPackageByProcessId(String processId) {
		return TransactionWrapper.get().doInSharkTransaction(st -> getPackageByProcessId(st, processId));
	}

	/**
	 * Every opened version of every package, with the process definitions that it holds and their
	 * participants.
	 */
	public Map<PackageDetails, List<ProcessDetails>> getAllWorkflowProcessesDefIds() {
		Map<PackageDetails, List<ProcessDetails>> details = new HashMap<>();
		for (String packageId : xml().getAllPackageIds()) {
			List<PackageDetails> versions = new ArrayList<>();
			// oldest first, so that each version finds the one before it
			List<String> packageVersions = new ArrayList<>(xml().getAllPackageVersions(packageId));
			packageVersions.sort(Comparator.comparingLong(Long::parseLong));
			for (String version : packageVersions) {
				Package pack = getPackage(packageId, version);
				PackageDetails packageDetails = new PackageDetails(pack, null, versions);
				versions.add(packageDetails);
				List<ProcessDetails> processes = new ArrayList<>();
				for (Object element : pack.getWorkflowProcesses().toElements()) {
					WorkflowProcess process = (WorkflowProcess) element;
					ProcessDetails processDetails = new ProcessDetails(process.getId());
					processDetails.setParticipantIds(new HashSet<>());
					for (Object participant : process.getParticipants().toElements()) {
						processDetails.getParticipantIds().add(((XMLCollectionElement) participant).getId());
					}
					processes.add(processDetails);
				}
				details.put(packageDetails, processes);
			}
		}
		return details;
	}

	/**
	 * Stores the XPDL file as its package's next version (unless it is the last one again) and opens
	 * it, then gives the program its roles (pm_roles) and its processes' index tables; returns the
	 * version.
	 */
	public String loadPackage(String path) throws Exception {
		String xpdl = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		String version = SharkEngineManager.getInstance().uploadPackage(xpdl);
		xml().synchronizePackages(null);
		String packageId = xml().parseDocument(xpdl, false).getId();
		ServiceFactory.getRoleService().syncRolesWithPackage(packageId);
		XpdlTools.updateDataBaseAfterSharkPackageUpdate(packageId);
		return version;
	}

	/** Closes the package version where it is open; the engine refuses where a process uses it. */
	public void closePackage(String packageId, String version) throws Exception {
		if (getPackage(packageId, version) != null) {
			Shark.getInstance().getAdminInterface().getPackageAdministration().closePackage(packageId, version);
		}
	}

	/** Loads the package's file of the repository folder anew (a new version where it changed). */
	public String updatePackage(String packageId) throws Exception {
		File[] files = XPDL_REPOSITORY.listFiles((folder, name) -> name.endsWith(".xpdl"));
		for (File file : files == null ? new File[0] : files) {
			if (packageId.equals(xml().parseDocument(file.getPath(), true).getId())) {
				return loadPackage(file.getPath());
			}
		}
		throw new IllegalArgumentException("No file of package " + packageId + " in " + XPDL_REPOSITORY_ABSOLUTE_PATH);
	}

	/** The package version that the process runs, in an engine transaction of its own (or the thread's). */
	public Package getPackageByWfProcess(WfProcess process) {
		return TransactionWrapper.get().doInSharkTransaction(st -> getPackageByWfProcess(st, process));
	}

	/** The newest opened version of every package. */
	public List<Package> getPackages() {
		List<Package> packages = new java.util.ArrayList<>();
		for (String packageId : getPackageIds()) {
			packages.add(getPackage(packageId));
		}
		return packages;
	}

	/** The process definitions of the package, in its order. */
	public List<WorkflowProcess> getAllWorkflowProcessesForPackage(Package pack) {
		List<WorkflowProcess> processes = new ArrayList<>();
		for (Object element : pack.getWorkflowProcesses().toElements()) {
			processes.add((WorkflowProcess) element);
		}
		return processes;
	}
}
