/*
 * Acts as the one ProcessService that @Provides exposes; every method forwards its arguments
 * unchanged to delegate(). TransactionDelegateService picks the delegate from the Hibernate-backed
 * "processService" bean and the Shark-backed "sharkProcessService" bean registered in
 * afterPropertiesSet. Calls made before Spring finishes initializing this bean have no delegates
 * to use. This class adds no logic of its own, so a change in behaviour belongs in the two
 * implementations or in TransactionDelegateService.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(ProcessService.class)
public class TransactionAwareProcessService extends TransactionDelegateService<ProcessService> implements ProcessService, InitializingBean {

    /**
     * The qualifier is required because this bean is itself a ProcessService, so an unqualified
     * injection would match several candidates.
     */
    @Autowired
    @Qualifier("processService")
    private ProcessService hibernate;
    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService shark;
    @Autowired
    private SharkTransactionManager transactionManager;

    /**
     * Runs after field injection and passes both implementations and the transaction manager to
     * the base class, which delegate() uses to choose.
     */
    public void afterPropertiesSet() throws Exception {
        setProperties(hibernate, shark, transactionManager);
    }

    @Override
    public com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins) {
        // The joins array is passed through as is, so whichever implementation is chosen decides
        // which joins it honours.
        return delegate().getProcess(processId, joins);
    }

    @Override
    public Map<String, Object> getProcessContext(String processId) {
        return delegate().getProcessContext(processId);
    }

    @Override
    public void setProcessContext(String processId, Map<String, Object> contextMap) {
        delegate().setProcessContext(processId, contextMap);
    }

    @Override
    public void deleteProcess(String processId) {
        delegate().deleteProcess(processId);
    }

    @Override
    public ProcessDefinition getProcessDefinition(String processDefId) {
        return delegate().getProcessDefinition(processDefId);
    }

    @Override
    public List<ProcessType> getAllProcessTypes(boolean allVersions) {
        return delegate().getAllProcessTypes(allVersions);
    }

    @Override
    public List<ProcessType> getProcessTypesForUser(String userName) {
        return delegate().getProcessTypesForUser(userName);
    }

    @Override
    public List<ActivityType> getActivityTypes(String processDefId) {
        return delegate().getActivityTypes(processDefId);
    }

    @Override
    public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
        return delegate().getParticipantsFromProcess(processDefId);
    }

    @Override
    public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
        return delegate().getRoleActivityMap(processDefId);
    }

    @Override
    public String createProcess(ProcessBuilderDefinition pbd) {
        return delegate().createProcess(pbd);
    }

    @Override
    public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd) {
        return delegate().createProcessWithResult(pbd);
    }

    @Override
    public void startProcess(String processId) {
        delegate().startProcess(processId);
    }

    @Override
    public List<ProcessIndex> getProcessIndexes(String processDefId) {
        return delegate().getProcessIndexes(processDefId);
    }

    @Override
    public void deleteProcesses(List<String> processIds) {
        delegate().deleteProcesses(processIds);
    }

    @Override
    public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
        return delegate().getProcessDefDocumentClasses(processDefId);
    }

    @Override
    public ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass) {
        return delegate().addDocClassToProcess(processDefId, docClass);
    }

    @Override
    public void deleteDocClassFromProcess(Long procDocClassId) {
        delegate().deleteDocClassFromProcess(procDocClassId);
    }

    @Override
    public void deleteDocClassFromAllProcesses(Long documentClassId) {
        delegate().deleteDocClassFromAllProcesses(documentClassId);
    }

    @Override
    public void abort(String processId) {
        delegate().abort(processId);
    }

    @Override
    public void abort(String processId, boolean group) {
        delegate().abort(processId, group);
    }

    @Override
    public void abortGroupInElastic(List<String> processIds) {
        delegate().abortGroupInElastic(processIds);
    }

    @Override
    public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
        // This is the method ProcessTypeCache's loader calls with a one-element list; like the
        // others, it only forwards.
        return delegate().getProcessTypesForProcessDefIds(processDefIds);
    }
}
