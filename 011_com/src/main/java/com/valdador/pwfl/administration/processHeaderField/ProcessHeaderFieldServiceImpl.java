/*
 * Keeps the per-process list of header fields in step with requests. Each save first checks that
 * the field type is supported, then either moves an existing field of the same type to the new
 * position or stores a new one. The batch save also deletes stored fields whose type is missing
 * from the request, and it reports what was added, moved and removed. After any write, the entry
 * for that process definition id is dropped from the 15-minute cache, which loads through
 * getProcessHeaderFields, and the search view cache for the same id is cleared.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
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

@Service
@Transactional
public class ProcessHeaderFieldServiceImpl extends EditableServiceImpl<ProcessHeaderField, Long, ProcessHeaderFieldDao> implements ProcessHeaderFieldService {

    @Autowired
    private ProcessSearchViewService processSearchViewService;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Keyed by process definition id; built in init and emptied per key after each write.
     */
    private PlusWorkflowCache<String, List<ProcessHeaderField>> cache;

    /**
     * Runs after dependency injection, so cacheFactory is already set; on a miss the load function
     * reads straight from the DAO, and entries expire 15 minutes after being written.
     */
    @PostConstruct
    private void init() {
        DefaultCacheConfig<String, List<ProcessHeaderField>> cacheConfig = DefaultCacheConfig.<String, List<ProcessHeaderField>>builder()
                .expireAfterWrite(Duration.ofMinutes(15))
                .loadFunction(this::getProcessHeaderFields)
                .build();

        cache = cacheFactory.createCache(SystemCacheId.PROCESS_HEADER_FIELD_CACHE, cacheConfig);
    }

    @Autowired
    public void setDao(ProcessHeaderFieldDao dao) {
        this.dao = dao;
    }

    /**
     * Returns only the enum constants flagged as supported, in declaration order; the save methods
     * reject all others.
     */
    public List<ProcessHeaderFieldType> getProcessHeaderFieldTypes() {
        return Arrays.stream(ProcessHeaderFieldType.values())
                .filter(processHeaderFieldType -> processHeaderFieldType.isSupported())
                .collect(Collectors.toList());
    }

    @Override
    public void saveProcessHeaderField(ProcessHeaderField processHeaderField) {
        // Checked before any lookup, so an unsupported type writes nothing and leaves both caches
        // untouched.
        if (!processHeaderField.getType().isSupported()) {
            throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
        }

        // At most one stored field per process and type is matched; when found, only its position
        // is copied over, so other values in the argument are not written.
        Optional<ProcessHeaderField> savedProcessHeaderField = this.dao.getProcessHeaderField(processHeaderField.getProcessDefId(), processHeaderField.getType());
        if (savedProcessHeaderField.isPresent()) {
            ProcessHeaderField existingProcessHeaderField = savedProcessHeaderField.get();
            existingProcessHeaderField.setPosition(processHeaderField.getPosition());
            update(existingProcessHeaderField);
        } else {
            save(processHeaderField);
        }
        // Dropped after the write so the next cache read reloads from the DAO instead of returning
        // the old list.
        cache.invalidate(processHeaderField.getProcessDefId());
        processSearchViewService.invalidateCacheForProcessDefId(processHeaderField.getProcessDefId());
    }


    /**
     * Reconciles the stored fields of one process with the given list, matched by type. Example:
     * stored A@1, B@2 and input B@1, C@2 gives B updated, C saved and A deleted.
     */
    public DefaultProcessHeaderFieldsStatus saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId) {
        DefaultProcessHeaderFieldsStatus fieldsStatus = new DefaultProcessHeaderFieldsStatus();
        List<ProcessHeaderField> savedFields = new ArrayList<>();
        List<ProcessHeaderField> updatedFields = new ArrayList<>();
        List<ProcessHeaderField> deletedFields = new ArrayList<>();

        // Matched entries are removed from this list as the loop runs, so what remains afterwards
        // is exactly the set to delete.
        List<ProcessHeaderField> savedProcessHeaderFields = this.dao.getProcessHeaderFields(processDefId);
        for (ProcessHeaderField processHeaderField : processHeaderFields) {
            // The exception is unchecked and the class is @Transactional, so by default the
            // transaction rolls back and discards fields already written earlier in the loop.
            if (!processHeaderField.getType().isSupported()) {
                throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
            }
            Optional<ProcessHeaderField> optionalSavedProcessHeaderField = savedProcessHeaderFields.stream()
                    .filter(savedProcessHeaderField -> savedProcessHeaderField.getType().equals(processHeaderField.getType()))
                    .findFirst();
            if (optionalSavedProcessHeaderField.isPresent()) {
                ProcessHeaderField savedProcessHeaderField = optionalSavedProcessHeaderField.get();
                // Position alone decides whether a field is reported as updated; the stored row is
                // updated either way.
                if (!savedProcessHeaderField.getPosition().equals(processHeaderField.getPosition())) {
                    updatedFields.add(processHeaderField);
                }
                savedProcessHeaderField.setPosition(processHeaderField.getPosition());
                update(savedProcessHeaderField);
                // Removing the match also means a second input field of the same type finds
                // nothing and is inserted as new.
                savedProcessHeaderFields.remove(savedProcessHeaderField);
            } else {
                save(processHeaderField);
                savedFields.add(processHeaderField);
            }
        }
        for (ProcessHeaderField processHeaderField : savedProcessHeaderFields) {
            delete(processHeaderField);
            deletedFields.add(processHeaderField);
        }
        // Invalidation uses the processDefId parameter, not the ids carried by the fields in the
        // list.
        cache.invalidate(processDefId);
        processSearchViewService.invalidateCacheForProcessDefId(processDefId);
        fieldsStatus.setSavedFields(savedFields);
        fieldsStatus.setUpdatedFields(updatedFields);
        fieldsStatus.setDeletedFields(deletedFields);
        return fieldsStatus;
    }

    /**
     * Reads the DAO directly, not the cache; the cache uses this method as its loader.
     */
    @Override
    public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
        return this.dao.getProcessHeaderFields(processDefId);
    }
}
