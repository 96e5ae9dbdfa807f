/*
 * Saves, deletes and looks up the component entity attached to a scheduled task through the
 * current Hibernate session. Lookups by task id are cached for 5 minutes. A missing component is
 * cached as an empty Optional, which is why create and delete both evict the task id.
 * findByScheduledTaskId turns both absence and load failure into null.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scheduledTaskComponentService")
public class ScheduledTaskComponentServiceImpl implements ScheduledTaskComponentService {

    private static final Logger log = Logger.getLogger(ScheduledTaskComponentServiceImpl.class);

    @Autowired
    SessionFactory sessionFactory;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * The Optional values let "no component for this task" be cached like any other result.
     */
    private PlusWorkflowCache<Long, Optional<ScheduledTaskComponentEntity>> taskIdComponentCache;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<Long, Optional<ScheduledTaskComponentEntity>> cacheConfig = DefaultCacheConfig.<Long, Optional<ScheduledTaskComponentEntity>>builder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .loadFunction(taskId -> transactionWrapper.doInHibernateTransaction(session -> {
                    Criteria criteria = session.createCriteria(ScheduledTaskComponentEntity.class);
                    criteria.add(Restrictions.eq("scheduledTaskId", taskId));
                    // uniqueResult returns null when no row matches. Hibernate throws if more than
                    // one row shares the task id.
                    ScheduledTaskComponentEntity result = (ScheduledTaskComponentEntity)criteria.uniqueResult();
                    return Optional.ofNullable(result);
                }))
                .build();

        this.taskIdComponentCache = cacheFactory.createCache(SystemCacheId.SCHEDULED_TASK_COMPONENT_CACHE, cacheConfig);
    }

    @Override
    @Transactional
    public void create(ScheduledTaskComponentEntity task) {
        // The entry is evicted so an empty result cached for this task id does not hide the new
        // component.
        sessionFactory.getCurrentSession().save(task);
        taskIdComponentCache.invalidate(task.getScheduledTaskId());
    }

    @Override
    @Transactional
    public void delete(ScheduledTaskComponentEntity task) {
        // Evicting the entry makes a lookup after this call reload from the database instead of
        // serving the removed entity until expiry.
        taskIdComponentCache.invalidate(task.getScheduledTaskId());
        sessionFactory.getCurrentSession().delete(task);
    }

    @Override
    public ScheduledTaskComponentEntity findByScheduledTaskId(Long taskId) {
        try {
            // get throws ExecutionException when loading fails. That case is logged and returns
            // null, just like a task with no component, so callers cannot tell the two apart.
            Optional<ScheduledTaskComponentEntity> result = taskIdComponentCache.get(taskId);
            if (!result.isPresent()) {
                return null;
            }
            return result.get();
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
