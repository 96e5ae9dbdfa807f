package com.talrarex.util;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The XPDL packages that the engine has opened: by id (its current version) or id and version, by
 * the process definitions they hold, and by a running process.
 */
public final class XpdlPackageManager {

	private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

	private XpdlPackageManager() {
	}

	public static XpdlPackageManager getInstance() {
		return INSTANCE;
	}

	private XMLInterface xml() {
		return SharkEngineManager.getInstance().getXMLInterface();
	}

	public List<String> getPackageIds() {
		return new ArrayList<>(xml().getAllPackageIds());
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

	public List<String> getAllWorkflowProcessesDefIds() {
		List<String> ids = new ArrayList<>();
		for (String packageId : xml().getAllPackageIds()) {
			Package pack = getPackage(packageId);
			for (int i = 0; pack != null && i < pack.getWorkflowProcesses().size(); i++) {
				ids.add(((WorkflowProcess) pack.getWorkflowProcesses().get(i)).getId());
			}
		}
		return ids;
	}
}
