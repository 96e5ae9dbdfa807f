/*
 * Keeps periodic tasks in a DelayQueue and runs them from one worker thread, started only when the
 * server mode is MASTER. The worker takes each due task and inserts an execution row for its id
 * and time in a new transaction, so only one node registers a given run. It then reschedules and
 * re-queues the task, and hands it to the executor only when this node's insert succeeded.
 * schedule, delete and scheduleAllActiveTasks add, replace or remove entries by id while holding
 * the queue's lock; on a SLAVE node they return without doing anything.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;

import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksScheduler {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTasksScheduler.class);

    private final TaskExecutorService executor;
    private final DelayQueue<AbstractPeriodicTask<? extends AbstractTask>> tasksQueue;
    private final QueueWorker worker;
    /**
     * A field initializer, so the TomcatService bean must already exist when the scheduler is
     * constructed.
     */
    private TomcatService tomcatService = SpringContext.getBean(TomcatService.class) ;

    private class QueueWorker implements Runnable {
        private Thread thread;

        @Override
        public void run() {
            if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE)
            	return;
            
            try {
                while (true) {
                    // While maintenance mode is on, nothing is taken; overdue tasks wait in the
                    // queue and the flag is checked again each minute.
                    if (MaintenanceMode.isActive()) { // we don't want task to be run
                        Thread.sleep(60_000L);
                        continue;
                    }

                    log.info("Czekam na zadanie do wykonania...");
                    // Blocks until the task with the smallest delay is due; the queue orders
                    // entries by AbstractPeriodicTask.compareTo.
                    AbstractPeriodicTask<? extends AbstractTask> task = tasksQueue.take();

                    MarkTaskExecutionResult markExecutionResult = markTaskExecution(task);
                    if (markExecutionResult.errorOccurred()) { // postpone the task by one minute
                        synchronized (tasksQueue) {
                            log.warn("{} - pobrano z kolejki zadań. Z powodu otrzymanego błędu ponownie dodaje do kolejki i odczekuję minutę przed następną próbą uruchomienia.", task);
                            // The task goes back with its time unchanged, so it is due at once;
                            // the one-minute sleep below is what spaces out the retries.
                            schedule(task);
                        }
                        Thread.sleep(60_000L);
                        continue;
                    }
                    
                    synchronized (tasksQueue) {
                        log.info("{} - pobrano z kolejki zadań. Obliczam następne uruchomienie i ponownie dodaje do kolejki.", task);
                        // Only the node that registered the run writes the next run time to the
                        // database; a task that is inactive or run-once returns false and leaves
                        // the queue.
                        if(task.reschedule(markExecutionResult.executionRegistered())) {
                            schedule(task);
                        }
                    }
                    // A constraint violation means another node already registered this task id
                    // and time.
                    if (!markExecutionResult.executionRegistered()) {
                        log.debug("Wykonanie zadania zostaje pominięte, ponieważ wykonywane jest przez inny node");
                        continue;
                    }
                    
                    // Rescheduling happens before the run, so the next entry is queued even if
                    // execution is long or fails.
                    executor.executeTask(task.getTask());
                }
            }
            catch (InterruptedException ex) {
                log.error("Interrupted during task queue processing", ex);
            }
            catch(Exception e) {
                // Any exception ends the loop, so the thread finishes and queued tasks are no
                // longer taken.
                log.error("Unexpected error occurred in scheduled task scheduled thread", e);
            }
            finally {
                log.info("Kończe prace queueWorkera...");
            }
        }

        private MarkTaskExecutionResult markTaskExecution(AbstractPeriodicTask<? extends AbstractTask> task) {
            try {
                TransactionWrapper.get().doInNewHibernateTransaction((Session session) -> {
                    // The task time is converted at UTC, so nodes holding the same epoch time
                    // build equal values, and their rows for one run collide.
                    LocalDateTime executeTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(task.getTime()), ZoneOffset.UTC);
                    ScheduledTaskExecutionEntity entity = new ScheduledTaskExecutionEntity(task.getId(), executeTime);
                    session.save(entity);
                });

                return new MarkTaskExecutionResult(true, false);
            }
            catch (ConstraintViolationException e) {
                // Lost to another node: not registered, not an error, so the task is rescheduled
                // but not executed here.
                return new MarkTaskExecutionResult(false, false);
            }
            catch (Exception e) {
                log.error("Unexpected error occurred while marking scheduled task execution, planning it again", e);
                // Any other failure is reported as an error, and the worker re-queues the task
                // with its time unchanged.
                return new MarkTaskExecutionResult(false, true);
            }
        }

        public void interrupt() {
            this.thread.interrupt();
        }
    }

    private record MarkTaskExecutionResult(boolean executionRegistered, boolean errorOccurred) {}

    public ScheduledTasksScheduler(TaskExecutorService executor) {
        this.tasksQueue = new DelayQueue<>();
        this.executor = executor;
        worker = new QueueWorker();
        Thread t = new Thread(worker, "ScheduledTask_QueueWorker");
        // Stored even when the thread is not started, so shutdown can always interrupt it.
        worker.thread = t;
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
        	t.start();
        }
        else {
        	log.info("Tasks scheduling is disabled due to system not running in {} mode", ServerMode.MASTER);
        }
    
    }

    public void shutdown() {
        worker.interrupt();
    }

    @Override
    protected void finalize() {
        shutdown();
    }

    

    public void scheduleAllActiveTasks() {
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE)
        	return;
        
        synchronized(tasksQueue) {
            log.info("Wczytywanie i planowanie wszystkich aktywnych zadań...");

            ScheduledTasksTable activeExample = new ScheduledTasksTable();
            activeExample.setIs_processing(null);
            activeExample.setScheduled_tasks_parameters(null);
            activeExample.setIs_active(true);

            List<ScheduledTasksTable> allActiveTasks = ScheduledTasksTableDAO.get(activeExample, 0, 0);
            log.info("Liczba znalezionych aktywnych zadań: " + allActiveTasks.size());

            PeriodicTaskResolver periodicTaskResolver = SpringContext.getBean(PeriodicTaskResolver.class);
            for (ScheduledTasksTable task : allActiveTasks) {
                // The resolver decides which AbstractPeriodicTask subclass wraps each row.
                AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
                schedule(periodicTask);
            }
        }
    }

    public void schedule(AbstractPeriodicTask<? extends AbstractTask> task) {
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE)
        	return;
        
        synchronized(tasksQueue) {
            log.info(task.toString() + " - dodaje do kolejki zadań zaplanowanych.");
            // A linear scan keeps at most one entry per id; a task scheduled again replaces its
            // old entry, so the newer time wins.
            for (Iterator<AbstractPeriodicTask<? extends AbstractTask>> it = tasksQueue.iterator(); it.hasNext(); ) {
                AbstractPeriodicTask<? extends AbstractTask> queueTask = it.next();
                if (queueTask.getId().equals(task.getId())) {
                    log.info(task.toString() + " - zadanie jest już w kolejce. Usuwam stare zadanie, dodaje nowe.");
                    it.remove();
                    break;
                }
            }
            tasksQueue.add(task);
        }
    }

    public void delete(Long id) {
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE)
        	return;
    
        synchronized(tasksQueue) {
            for (Iterator<AbstractPeriodicTask<? extends AbstractTask>> it = tasksQueue.iterator(); it.hasNext(); ) {
                AbstractPeriodicTask<? extends AbstractTask> queueTask = it.next();
                if (queueTask.getId().equals(id)) {
                    log.info("Usuwam zadanie z kolejki: id=" + id);
                    // The loop breaks right after removing, so the iterator is never advanced past
                    // the change.
                    tasksQueue.remove(queueTask);
                    break;
                }
            }
        }
    }
}
