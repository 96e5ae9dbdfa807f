/*
 * Static entry points that run, schedule or cancel a scheduled task by id through the
 * ScheduledTasksManager singleton, each doing nothing on an instance whose server mode is SLAVE.
 * Running hands the id to the manager's executor. Scheduling loads the task row, has
 * PeriodicTaskResolver build the matching periodic task and passes it to the manager's scheduler.
 * Cancelling asks the executor to stop a running task. The one-argument overloads repeat the mode
 * check and then call the two-argument forms.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.util.SpringContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "4.2", forRemoval = true)
public class ScheduledTasks {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTasks.class);

    @Deprecated(since = "4.2", forRemoval = true)
    public static final void executeScheduledTaskMethod(final long lScheduledTaskId, final boolean bRunOnce) throws Exception {
        TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
        TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
        // Slave instances return silently, without logging, so only non-slave instances run tasks
        // through this path.
        if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
            return;
        }

        log.info("************* Wykonanie zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");
        // Execution is delegated to the manager's executor; exceptions it throws propagate, as the
        // method declares throws Exception.
        ScheduledTasksManager.getInstance().getExecutor().executeTask(lScheduledTaskId);
    }

    @Deprecated(since = "4.2", forRemoval = true)
    public static final void executeScheduledTaskMethod(final long lScheduledTaskId) throws Exception {
        TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        executeScheduledTaskMethod(lScheduledTaskId, false);
    }


    @Deprecated(since = "4.2", forRemoval = true)
    public static void createScheduledTaskTimer(final long lScheduledTaskId, final boolean bSystemStartup) {
        TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }

        log.info("************* Tworzenie timera zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");

        // An id with no row logs a warning and schedules nothing; this case throws nothing to the
        // caller.
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(lScheduledTaskId);
        if (task == null) {
            log.warn("Zadanie o podanym identyfikatorze nie istenieje w bazie danych!");
            return;
        }

        PeriodicTaskResolver periodicTaskResolver = SpringContext.getBean(PeriodicTaskResolver.class);
        // The resolver picks which AbstractPeriodicTask subclass wraps this row.
        AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);

        ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
    }

    @Deprecated(since = "4.2", forRemoval = true)
    public static final void createScheduledTaskTimer(final long lScheduledTaskId) {
        TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
        if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        createScheduledTaskTimer(lScheduledTaskId, false);
    }

    @Deprecated(since = "4.2", forRemoval = true)
    public static final void cancelScheduledTask(final long lScheduledTaskId) {
        TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
        TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
        if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
            return;
        }

        log.info("************* Anulowanie zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");

        // Cancelling a task that is not running is logged at info level and otherwise ignored;
        // other runtime exceptions from the executor reach the caller.
        try {
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(lScheduledTaskId);
        } catch (TaskNotExecutingException e) {
            log.info("Nie można anulować zadania które nie jest wykonywane");
        }
    }
}
