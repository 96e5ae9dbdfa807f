/*
 * Stores and serves which process variables are shown for a process, or for one activity in it,
 * and in what order. Writes work like the header field service but match by variable id, and each
 * write invalidates the cache entry for the process and activity pair as well as the search view
 * cache for the process. Reads check every field against the variables declared on the process in
 * its XPDL package; fields whose variable is gone are dropped, the rest are renumbered from 1, and
 * the result is written back, so a read can delete rows. Activity reads fall back to the
 * process-level list when the activity has none of its own.
 */
package com.valdador.pwfl.administration.processField;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Provides(ProcessFieldService.class)
@Transactional
public class ProcessFieldServiceImpl extends EditableServiceImpl<ProcessField, Long, ProcessFieldDao> implements ProcessFieldService {

    @Autowired
    private ProcessSearchViewService processSearchViewService;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Keyed by process and activity id; a null activity id keys the process-level list.
     */
    private PlusWorkflowCache<ProcessFieldCacheKey, List<ProcessField>> cache;

    /**
     * Runs after injection; on a miss the cache loads through getProcessFieldsForCache, so cached
     * lists have already been filtered against the XPDL definition. Entries expire 15 minutes
     * after writing.
     */
    @PostConstruct
    private void init() {
        DefaultCacheConfig<ProcessFieldCacheKey, List<ProcessField>> cacheConfig = DefaultCacheConfig.<ProcessFieldCacheKey, List<ProcessField>>builder()
                .expireAfterWrite(Duration.ofMinutes(15))
                .loadFunction(this::getProcessFieldsForCache)
                .build();
        cache = cacheFactory.createCache(SystemCacheId.PROCESS_FIELD_CACHE, cacheConfig);
    }

    @Autowired
    public void setDao(ProcessFieldDao dao) {
        this.dao = dao;
    }

    /**
     * Adapts the composite key to the two-argument loader.
     */
    private List<ProcessField> getProcessFieldsForCache(ProcessFieldCacheKey key) {
        return getProcessFields(key.getProcessDefinitionId(), key.getActivityDefinitionId());
    }

    @Override
    public void saveProcessField(ProcessField processField) {
        // A stored field matches on process, activity and variable id together; only its position
        // is copied onto it.
        Optional<ProcessField> savedProcessField = this.dao.getProcessField(processField.getProcessDefId(), processField.getActivityDefId(), processField.getVariableId());
        if (savedProcessField.isPresent()) {
            ProcessField processFieldInBase = savedProcessField.get();
            processFieldInBase.setPosition(processField.getPosition());
            update(processFieldInBase);
        } else {
            save(processField);
        }
        // The key must be built from the same two ids used on reads, since ProcessFieldCacheKey
        // equality compares both fields.
        cache.invalidate(new ProcessFieldCacheKey(processField.getProcessDefId(), processField.getActivityDefId()));
        processSearchViewService.invalidateCacheForProcessDefId(processField.getProcessDefId());
    }


    /**
     * Reconciles the stored fields of one process and activity with the list, matched by variable
     * id. Matches get the new position, unmatched input is inserted, and stored fields left
     * unmatched are deleted; the returned status lists each group.
     */
    public DefaultProcessFieldsStatus saveProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId) {
        DefaultProcessFieldsStatus fieldsStatus = new DefaultProcessFieldsStatus();
        List<ProcessField> savedFields = new ArrayList<>();
        List<ProcessField> updatedFields = new ArrayList<>();
        List<ProcessField> deletedFields = new ArrayList<>();

        List<ProcessField> savedProcessFields = this.dao.getProcessFields(processDefId, activityDefId);
        for (ProcessField processField : processFields) {
            // Only the first stored field with the same variable id is used, and it is then
            // removed, so a repeated id in the input is inserted again.
            Optional<ProcessField> optionalSavedProcessField = savedProcessFields.stream()
                    .filter(savedProcessField -> savedProcessField.getVariableId().equals(processField.getVariableId()))
                    .findFirst();
            if (optionalSavedProcessField.isPresent()) {
                ProcessField savedProcessField = optionalSavedProcessField.get();
                if (!savedProcessField.getPosition().equals(processField.getPosition())) {
                    // The stored entity, not the input, is reported, and only when its position
                    // differs.
                    updatedFields.add(savedProcessField);
                }
                savedProcessField.setPosition(processField.getPosition());
                update(savedProcessField);
                savedProcessFields.remove(savedProcessField);
            } else {
                save(processField);
                savedFields.add(processField);
            }
        }
        // Whatever was not matched above is no longer wanted and is deleted.
        for (ProcessField processField : savedProcessFields) {
            delete(processField);
            deletedFields.add(processField);
        }
        cache.invalidate(new ProcessFieldCacheKey(processDefId, activityDefId));
        processSearchViewService.invalidateCacheForProcessDefId(processDefId);
        fieldsStatus.setSavedFields(savedFields);
        fieldsStatus.setUpdatedFields(updatedFields);
        fieldsStatus.setDeletedFields(deletedFields);
        return fieldsStatus;
    }

    @Override
    public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
        // The DAO list passes through filterProcessFields, which can write changes back before
        // returning.
        List<ProcessField> processFields = this.dao.getProcessFields(processDefId, activityDefId);
        return filterProcessFields(processFields, processDefId, activityDefId);
    }

    @Override
    public List<ProcessField> getProcessFieldsForActivity(String processDefId, String activityDefId) {
        // getUnchecked loads on a miss; an empty or null result means the activity has no
        // configuration of its own.
        List<ProcessField> processFieldsForActivity = cache.getUnchecked(new ProcessFieldCacheKey(processDefId, activityDefId));
        if (!CollectionUtils.isEmpty(processFieldsForActivity)) {
            return filterProcessFields(processFieldsForActivity, processDefId, activityDefId);
        }
        // Falls back to the process-level entry, which is stored under a null activity id.
        List<ProcessField> processFieldsForProcess = cache.getUnchecked(new ProcessFieldCacheKey(processDefId, null));
        return filterProcessFields(processFieldsForProcess, processDefId, null);
    }

    /**
     * Keeps only fields whose variable id names a data field declared on the workflow process.
     * Example: positions 1, 2, 3 with the second variable removed from the definition leave two
     * fields, renumbered 1 and 2.
     */
    private List<ProcessField> filterProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId) {
        // The package is looked up by process definition id through the XpdlPackageManager
        // singleton, so the definition must already be loaded there.
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        List<ProcessField> filteredProcessFields = processFields.stream()
                .filter(processField -> {
                    DataField dataField = workflowProcess.getDataField(processField.getVariableId());
                    return dataField != null;
                })
                .collect(Collectors.toList());
        // Renumbering and saving happen only when something was dropped, so an unchanged list
        // causes no writes.
        if(filteredProcessFields.size() != processFields.size()) {
            // Sorting first keeps the relative order before positions are reassigned as 1 to n.
            filteredProcessFields.sort(Comparator.comparingInt(ProcessField::getPosition));
            for (int i = 0; i < filteredProcessFields.size(); i++) {
                filteredProcessFields.get(i).setPosition(i + 1);
            }
            // Writing back deletes the dropped rows, since they are absent from the list, and
            // invalidates the cache entry; the same activityDefId, null on the fallback path,
            // selects which stored rows are reconciled.
            saveProcessFields(filteredProcessFields, processDefId, activityDefId);
        }
        return filteredProcessFields;
    }
}
