/*
 * Keeps header fields for each process definition, treating the field type as the key within a
 * definition. Single fields are saved one at a time, or a whole list is reconciled against the
 * stored rows. Reads come from a cache keyed by process definition id, which loads through the DAO
 * and expires 15 minutes after write. Every write evicts that id from this cache and from the
 * process search view cache. The eviction runs after commit when transaction synchronization is
 * active, and immediately otherwise.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ProcessHeaderFieldServiceImpl extends EditableServiceImpl<ProcessHeaderField, Long, ProcessHeaderFieldDao>
        implements ProcessHeaderFieldService {

    @Autowired
    private ProcessSearchViewService processSearchViewService;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Maps a process definition id to its list of header fields. It stays null until init runs
     * after injection.
     */
    private PlusWorkflowCache<String, List<ProcessHeaderField>> cache;

    @PostConstruct
    private void init() {
        // The load function opens its own Hibernate transaction, so a cache miss can load even
        // when the caller has no transaction.
        DefaultCacheConfig<String, List<ProcessHeaderField>> cacheConfig = DefaultCacheConfig.<String, List<ProcessHeaderField>>builder()
                .expireAfterWrite(Duration.ofMinutes(15))
                .loadFunction(processDefId -> transactionWrapper.doInHibernateTransaction(
                        session -> { return dao.getProcessHeaderFields(processDefId); } ))
                .build();

        this.cache = cacheFactory.createCache(SystemCacheId.PROCESS_HEADER_FIELD_CACHE, cacheConfig);
    }

    @Autowired
    public void setDao(ProcessHeaderFieldDao dao) {
        // The DAO goes into the dao field inherited from EditableServiceImpl.
        this.dao = dao;
    }

    public List<ProcessHeaderFieldType> getProcessHeaderFieldTypes() {
        // Only types whose isSupported is true are returned, in enum declaration order.
        return Arrays.stream(ProcessHeaderFieldType.values())
                .filter(ProcessHeaderFieldType::isSupported)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void saveProcessHeaderField(ProcessHeaderField processHeaderField) {
        // An unsupported type is rejected before any database access.
        if (!processHeaderField.getType().isSupported()) {
            throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
        }
        Optional<ProcessHeaderField> savedProcessHeaderField = dao.getProcessHeaderField(processHeaderField.getProcessDefId(), processHeaderField.getType());
        if (savedProcessHeaderField.isPresent()) {
            // When a row already exists for this definition and type, only the position is copied
            // onto it. The passed object itself is not persisted.
            ProcessHeaderField existingProcessHeaderField = savedProcessHeaderField.get();
            existingProcessHeaderField.setPosition(processHeaderField.getPosition());
            update(existingProcessHeaderField);
        } else {
            save(processHeaderField);

        }
        invalidateCachesAfterCommit(processHeaderField.getProcessDefId());
    }

    @Transactional
    public DefaultProcessHeaderFieldsStatus saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId) {
        // The status lists which input fields were newly saved, which changed position, and which
        // stored fields were deleted.
        DefaultProcessHeaderFieldsStatus fieldsStatus = new DefaultProcessHeaderFieldsStatus();
        List<ProcessHeaderField> savedFields = new ArrayList<>();
        List<ProcessHeaderField> updatedFields = new ArrayList<>();
        List<ProcessHeaderField> deletedFields = new ArrayList<>();

        // Stored rows are read from the DAO, not the cache, so the comparison sees database state.
        // Matched rows are removed from this list as the loop goes.
        List<ProcessHeaderField> savedProcessHeaderFields = dao.getProcessHeaderFields(processDefId);
        for (ProcessHeaderField processHeaderField : processHeaderFields) {
            // An unsupported type throws partway through the loop, after earlier inputs have
            // already been saved or updated in this call.
            if (!processHeaderField.getType().isSupported()) {
                throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
            }
            // Matching is by type alone, and the first stored row of that type wins.
            Optional<ProcessHeaderField> optionalSavedProcessHeaderField = savedProcessHeaderFields.stream()
                    .filter(savedProcessHeaderField -> savedProcessHeaderField.getType().equals(processHeaderField.getType())).findFirst();
            if (optionalSavedProcessHeaderField.isPresent()) {
                ProcessHeaderField savedProcessHeaderField = optionalSavedProcessHeaderField.get();
                // Only a real change is reported, using the input object. For example, stored
                // position 2 and input 3 is listed as updated, while input 2 is not listed. The
                // update call runs either way.
                if (!savedProcessHeaderField.getPosition().equals(processHeaderField.getPosition())) {
                    updatedFields.add(processHeaderField);
                }
                savedProcessHeaderField.setPosition(processHeaderField.getPosition());
                update(savedProcessHeaderField);
                // Removing the match keeps it out of the delete loop. A second input of the same
                // type then finds no match and is saved as new.
                savedProcessHeaderFields.remove(savedProcessHeaderField);
            } else {
                save(processHeaderField);
                savedFields.add(processHeaderField);
            }
        }
        // What is left are stored types absent from the input. An empty input list deletes every
        // stored field of the definition.
        for (ProcessHeaderField processHeaderField : savedProcessHeaderFields) {
            delete(processHeaderField);
            deletedFields.add(processHeaderField);
        }

        invalidateCachesAfterCommit(processDefId);
        fieldsStatus.setSavedFields(savedFields);
        fieldsStatus.setUpdatedFields(updatedFields);
        fieldsStatus.setDeletedFields(deletedFields);
        return fieldsStatus;
    }

    @Override
    public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
        // A miss loads through the load function set in init.
        return cache.getUnchecked(processDefId);
    }

    private void invalidateCachesAfterCommit(String processDefId) {
        // With no active synchronization there is no commit to wait for, so both caches are
        // evicted at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            cache.invalidate(processDefId);
            processSearchViewService.invalidateCacheForProcessDefId(processDefId);
            return;
        }
        // Eviction waits for commit so a reader cannot reload the old rows before the change is
        // visible. On rollback nothing is evicted.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                cache.invalidate(processDefId);
                processSearchViewService.invalidateCacheForProcessDefId(processDefId);
            }
        });
    }
}
