/*
 * Creates a Shark process instance from a ProcessBuilderDefinition within one Shark transaction.
 * build calls its steps in a fixed order: validate the definition, create the process through a
 * connection opened for the creator, register cleanup of process index data on rollback, write the
 * supplied variables into the process context, optionally start the process, persist variable
 * values, and return a ProcessEntity after creating locale entries. The rollback hook is
 * registered right after creation, so a failure in any later step also triggers the cleanup.
 * Variables are written before start, so the process starts with them.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.internal.exception.VariableNotExistsException;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("processBuilder")
public class ProcessBuilderImpl implements com.valdador.pwfl.workflow.process.ProcessBuilder {

  @Autowired
  private SharkTransactionManager sharkTxManager;

  @Autowired
  ProcessService procesService;

  @Autowired
  VariableFactory variableFactory;

  private static Logger log = Logger.getLogger(ProcessBuilderImpl.class);

  private WfProcess create(SharkTransaction st, ProcessBuilderDefinition pbd)
      throws BaseException, NotConnected, NotEnabled {
    // The connection is opened in the creator's name, so the process is created on that user's
    // behalf.
    SharkConnection sc = SharkUtils.createSharkConnection(pbd.getCreator());
    return sc.createProcess(st, pbd.getPackageId(), pbd.getProcessDefId());
  }

  @SuppressWarnings("unchecked")
  private void setCustomVariables(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
      throws BaseException, InvalidData, UpdateNotAllowed {
    // A null or empty variables map leaves the context untouched.
    if (pbd.getVariables() != null && pbd.getVariables().isEmpty() == false) {
      Map<String,Object> processContextMap = wfProcess.process_context(st);
      Map<String,Object> variables = pbd.getVariables();
      String variableId;

      org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(pbd.getPackageId());
      // Typed variables are built from the package's process definition for the supplied values. A
      // supplied id that the definition does not produce comes back absent and is rejected below.
      Map<String, Variable> workflowVariables = variableFactory.createVariables(pack, pbd.getProcessDefId(), null, variables, false);
      for (Iterator iter = variables.keySet().iterator(); iter.hasNext();) {
        variableId = (String) iter.next();
        Variable variable = workflowVariables.get(variableId);
        if(variable == null) {
          // Thrown before set_process_context, so an unknown id leaves the process context as it
          // was.
          throw new VariableNotExistsException(variableId);
        }
        processContextMap.put(variableId, workflowVariables.get(variableId).getValueAsBasicType());
      }

      // The modified map is written back in one call after every id has been checked.
      wfProcess.set_process_context(st, processContextMap);
    }
  }

  private void start(SharkTransaction st, WfProcess wfProcess) throws BaseException, CannotStart, AlreadyRunning {
    wfProcess.start(st);
  }

  private void saveVariables(SharkTransaction st, WfProcess wfProcess) throws Exception {
    // The package is resolved from the created process itself rather than from the definition's
    // package id.
    org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfProcess);
    CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, null);
  }

  private ProcessEntity createTranslations(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
      throws BaseException {
    ProcessEntity p = new ProcessEntity();
    p.setProcessId(wfProcess.key(st));
    p.setRawName(wfProcess.name(st));
    p.setDescription(wfProcess.description(st));
    // State is read after the optional start, so it shows whether the process is running.
    p.setState(ProcessState.getState(wfProcess.state(st)));
    ProcessLocale.createProcessLocaleWithSubFlow(st, p.getProcessId(), p.getRawName(), pbd.getProcessDefId());
    return p;
  }

  @Override
  @SharkTransactional
  public ProcessEntity build(ProcessBuilderDefinition pbd) throws Exception {
    try {
      SharkTransaction st = sharkTxManager.getSharkTransaction();
      validate(pbd);
      WfProcess wfProcess = create(st, pbd);
      setActionWhenRollback(st, wfProcess);
      setCustomVariables(st, pbd, wfProcess);
      if (pbd.isAutoStart()) {
        start(st, wfProcess);
      }
      // Runs whether or not the process was started, so the values are saved in both cases.
      saveVariables(st, wfProcess);
      return createTranslations(st, pbd, wfProcess);
    } catch (final Exception e) {
      // Logs and rethrows the same exception unchanged.
      log.error(e, e);
      throw e;
    }
  }
  
  private void setActionWhenRollback(final SharkTransaction st, final WfProcess wfProcess) throws BaseException {
	// The process id and index table name are computed now, while the transaction can still read
	// the process, because afterRollback sees only these captured values.
	final String processId = wfProcess.key(st);
	final String procDefId = SharkFunctions.getProcessDefId(st, processId);
	final String pmIdxTable = CoreTools.GetProcessTypesTable(procDefId);
	// Requires the manager's transaction to be an ExtendedSharkTransaction, since the cast fails
	// otherwise.
	final ExtendedSharkTransaction est = (ExtendedSharkTransaction)st;
	est.addTransactionSynchronization(new SharkTransactionSynchronizationAdapter() {
		@Override
		public void afterRollback() {
			CoreTools.rollbackPmIdxData(processId, pmIdxTable);
		}
	});
}

  private void validate(final ProcessBuilderDefinition pbd) {
    // Rejects bad input before any Shark call. Only the process definition id is checked; the
    // package id and creator are passed on as given.
    if (pbd == null) {
      throw new IllegalArgumentException("Nie podano definicji procesu");
    }

    if (StringUtils.isBlank(pbd.getProcessDefId())) {
      throw new IllegalArgumentException("Nie podano id definicji procesu");
    }
  }

}
