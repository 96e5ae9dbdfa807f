/*
 * Reads one process from the Shark workflow engine inside a Shark transaction and maps it into a
 * ProcessEntity; all other ProcessService behaviour is inherited from ProcessServiceImpl.
 * getProcess fetches the WfProcess first, then fills times, state, object id, version and
 * requester through Shark admin calls and SharkTransactionInternalUtils. It adds a
 * ProcessDefinition or an activity set only when the joins contain "processDefinition" or
 * "activities". Engine failures are rethrown as ServiceException, and the bean name
 * "sharkProcessService" is what TransactionAwareProcessService injects.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.ProcessStateEntity;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.springframework.stereotype.Service;

@Service("sharkProcessService")
public class SharkProcessServiceImpl extends ProcessServiceImpl implements ProcessService {

    @Override
    @SharkTransactional
    public com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfProcess proc = getWfProcess(st, processId);
            // An unknown process id yields null, not an exception.
            if (proc == null) {
                return null;
            }
            String state = proc.state(st);
            ProcessEntity pe = new ProcessEntity();
            pe.setDescription(proc.description(st));
            pe.setRawName(proc.name(st));
            pe.setProcessId(processId);
            pe.setCreatedTime(getProcessCreatedTime(st, processId));
            pe.setStartedTime(getProcessStaredTime(st, processId));
            pe.setLastStateTime(getProcessLastStateTime(st, proc));
            pe.setState(ProcessState.getState(state));
            pe.setProcessState(getProcessStateEntity(state));
            // Requires the current transaction to be an ExtendedSharkTransaction; if the cast
            // fails, the ClassCastException is caught below and wrapped.
            pe.setObjectId(SharkTransactionInternalUtils.getProcessObjectId(processId, (ExtendedSharkTransaction) st));
            pe.setObjectVersion(SharkTransactionInternalUtils.getProcessObjectVersion(processId, (ExtendedSharkTransaction) st));
            pe.setResourceRequesterId(getProcessRequesterUsername(st, processId));
            WfActivityWrapper requester = getRequester(st, proc);
            // The requester ids are set only when the process was requested by an activity; for
            // any other requester they stay unset.
            if (requester != null) {
                pe.setActivityRequesterProcessId(requester.container(st).key(st));
                pe.setActivityRequesterId(requester.key(st));
            }
            if (joinProcessDefinition(joins)) {
                String processDefinitionId = SharkFunctions.getProcessDefId(st, processId);
                String packageId = SharkFunctions.getPackageManager().getPackageByWfProcess(st, proc).getId();
                // The package is looked up a second time here, and its internal version becomes
                // the definition version as a Long.
                Long packageVersion = Long.valueOf(SharkFunctions.getPackageManager().getPackageByWfProcess(st, proc).getInternalVersion());
                ProcessDefinition pd = new ProcessDefinition();
                pd.setPackageId(packageId);
                pd.setProcessDefinitionVersion(packageVersion);
                pd.setProcessDefinitionId(processDefinitionId);
                pe.setProcessDefinition(pd);
            }
            if (joinActivities(joins)) {
                ActivityFinder finder = FinderFactory.getActivityFinder();
                // Activities come from ActivityFinder by process id; each is cast to
                // ActivityEntity and gathered into a Set.
                Set<ActivityEntity> activities = finder.findByProcessId(processId).stream()
                        .map(activity -> (ActivityEntity) activity)
                        .collect(Collectors.toSet());
                pe.setActivities(activities);
            }
            return pe;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Exact, case-sensitive match; an empty joins array returns false, so no definition is
     * attached.
     */
    private boolean joinProcessDefinition(String[] joins) {
        for (String join : joins) {
            if (join.equals("processDefinition"))
                return true;
        }
        return false;
    }

    private boolean joinActivities(String[] joins) {
        for (String join : joins) {
            if (join.equals("activities"))
                return true;
        }
        return false;
    }

    private WfProcess getWfProcess(SharkTransaction st, String processId) {
        try {
            return SharkFunctions.getWfProcess(st, processId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The entity carries only the raw Shark state string as its name.
     */
    private ProcessStateEntity getProcessStateEntity(String sState) {
        final ProcessStateEntity processStateEntity = new ProcessStateEntity();
        processStateEntity.setName(sState);
        return processStateEntity;
    }

    private Date getProcessCreatedTime(SharkTransaction transaction, String processId) {
        try {
            // Shark returns the creation time as epoch milliseconds, which is wrapped in a Date.
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getProcessCreatedTime(transaction, processId));
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private Date getProcessStaredTime(SharkTransaction transaction, String processId) {
        try {
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(transaction, processId));
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Copies the engine's timestamp into a new java.util.Date via getTime.
     */
    private Date getProcessLastStateTime(SharkTransaction transaction, WfProcess proc) {
        try {
            return new Date(proc.last_state_time(transaction).getTime());
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private String getProcessRequesterUsername(SharkTransaction transaction, String processId) {
        try {
            return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessRequesterUsername(transaction, processId);
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private WfActivityWrapper getRequester(SharkTransaction st, WfProcess proc) {
        try {
            WfRequester requester = proc.requester(st);
            // Any requester that is not a WfActivityWrapper, null included, yields null instead of
            // failing.
            if (!(requester instanceof WfActivityWrapper)) {
                return null;
            }
            return (WfActivityWrapper) requester;
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }
}
