/*
 * Runs one scheduled job on the caller's thread and lets other threads watch, wait on or cancel
 * it. start claims the task under mainLock and runs beforeExecute. It then resolves the target
 * class and method by reflection, invokes the method as the admin user, always runs afterExecute
 * and marks the task DONE. The started condition is signalled once the target method is resolved,
 * and completed once the run ends; the await methods block on these.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.glowroot.agent.api.Instrumentation;
import org.slf4j.LoggerFactory;

@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public abstract class AbstractTask {
  private static Logger log = Logger.getLogger(AbstractTask.class);
  public static Logger performanceLog = Logger.getLogger("PerformanceLog");

  private static org.slf4j.Logger scheduledTaskLog = LoggerFactory.getLogger("ScheduledTask");

  private static final int VIRGIN = 0;
  private static final int RUNNING = 1;
  private static final int CANCELLING = 2;
  private static final int DONE = 3;

  private AbstractAdvancedTask advancedClassInstance;
  private volatile boolean advancedTask = false;
  protected volatile boolean cancelable = true;

  /**
   * Volatile so isRunning can read it without the lock; every change to it is made while holding
   * mainLock.
   */
  private volatile int state = VIRGIN;
  /** Protects everything below. */
  protected final ReentrantLock mainLock = new ReentrantLock();

  /**
   * Signalled by completeTask at the end of every run, including failed ones; cancel and
   * awaitCompletion wait on it.
   */
  private final Condition completed = mainLock.newCondition();
  /**
   * Signalled by innerExecute after the target method is resolved, not when start is called; if
   * resolution throws, it is never signalled for that run.
   */
  protected final Condition started = mainLock.newCondition();

  private Thread thread;
  private Status status;

  /**
   * Runs on the calling thread. A call while state is RUNNING or CANCELLING returns at once.
   */
  public void start() {
    // A second start while the task is RUNNING or CANCELLING is dropped here, so one instance
    // never runs twice at once.
    if(!setupTask()){
      return;
    }
    log.info("Wykonywanie zadania zaplanowanego " + this.toString());

    Date dt = new Date();
    // Starts as the id so the performance line still has a name when beforeExecute or the name
    // lookup throws.
    String taskName = getId().toString();

    Status tempStatus = new Status();
    try {
      ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);

      beforeExecute();
      taskName = getName().toString();

      if (! taskHelper.isAvailable(getClassName())) {
        throw new ScheduledTaskNotAvailableException(taskName);
      }

      UserContext.activate("admin");
      try {
        tempStatus.result = innerExecute();
      } finally {
        UserContext.deactivate();
      }
      tempStatus.success = true;

    } catch(Throwable e) {
      log.error("Błąd podczas wykonywania zadania zaplanowanego " + toString(), e);
      tempStatus.error = e;
      tempStatus.success = false;
    } finally {
      // A failing afterExecute is only logged, so completeTask still runs; otherwise state would
      // stay RUNNING, later starts would be refused and waiters would block until their timeout.
      try{
        afterExecute(tempStatus.result, tempStatus.error);
      }
      catch(Exception e){
        log.error(toString() + " - błąd podczas zapisywania zmian po zakończeniu zadania zaplanowanego", e);
      }
      // Set before completeTask so a thread woken by completed, which then reacquires mainLock,
      // finds the final status.
      status = tempStatus;
      completeTask();
      log.info("Zakończono wykonywanie zadania zaplanowanego " + this.toString());
      Date dt2 = new Date();
      performanceLog.info("|ScheduledTask|" + taskName + "|" + (dt2.getTime() - dt.getTime()));
    }
  }

  private boolean setupTask(){
    mainLock.lock();
    try {
      if(state == RUNNING || state == CANCELLING){
        return false;
      }
      state = RUNNING;
      thread = Thread.currentThread();
      status = null;
      return true;
    } finally {
      mainLock.unlock();
    }
  }

  private void completeTask(){
    mainLock.lock();
    try {
      thread = null;
      advancedClassInstance = null;
      advancedTask = false;
      state = DONE;
      completed.signalAll();
    } finally {
      mainLock.unlock();
    }
  }

  protected abstract void beforeExecute() throws Exception;

  protected abstract void afterExecute(Object result, Throwable t);

  protected abstract String getClassName();

  protected abstract String getMethodName();

  protected abstract TaskMethodArgs getTaskArguments();

  @Instrumentation.Transaction(
          timer = "Executing scheduled task",
          transactionType  = "Scheduled task execution",
          transactionName = "Scheduled task [{{this.getId}}]{{this.getComponentSuffix}}",
          traceHeadline = "Executing scheduled task [{{this.getId}}]{{this.getComponentSuffix}} (name: {{this.getName}})",
          alreadyInTransactionBehavior = Instrumentation.AlreadyInTransactionBehavior.CAPTURE_NEW_TRANSACTION)
  protected Object innerExecute() throws Exception {
    Method method = null;
    Object classInstance = null;

    TaskMethodArgs arguments = getTaskArguments();

    mainLock.lock();
    try {
      ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);

      String className = getClassName();
      Class<?> clazz = taskHelper.findClass(className);
      method = clazz.getMethod(getMethodName(), arguments.getArgsClasses());
      int methodModifiers = method.getModifiers();

      // Static methods are invoked with a null target; instance methods need a class that
      // newInstance can construct, and only these can become advanced tasks.
      if(!Modifier.isStatic(methodModifiers)){
        classInstance = clazz.newInstance();
        setupAdvancedTask(method, classInstance);
      }
      started.signalAll();
    } finally {
      mainLock.unlock();
    }

    scheduledTaskLog.debug("Class: {}, Id: {}, Name: {}", getClassName(), getId(), getName());
    scheduledTaskLog.debug("Parameters: {}", Task.formatResult(arguments.getArgsObjects()));

    // Invoked outside the lock so cancel, getProgress and the await methods can take mainLock
    // while the target runs.
    return method.invoke(classInstance, arguments.getArgsObjects());
  }

  private String parametersToString(TaskMethodArgs arguments) {
    return Arrays.stream(arguments.getArgsObjects())
            .map(String::valueOf)
            .collect(Collectors.joining(", ", "[", "]"));
  }

  /**
   * Marks the run advanced only when the method carries AdvancedTask and the instance extends
   * AbstractAdvancedTask; the annotation can set cancelable to true but never clears it.
   */
  private void setupAdvancedTask(Method method, Object classInstance){
    AdvancedTask annotation = method.getAnnotation(AdvancedTask.class);
    if(annotation != null){
      if (classInstance instanceof AbstractAdvancedTask){
        advancedTask = true;
        this.advancedClassInstance = (AbstractAdvancedTask) classInstance;
      }
      if (annotation.cancelable()){
        cancelable = true;
      }
    }
  }

  /**
   * Only a RUNNING task is cancelled, so a second call while CANCELLING returns false. await
   * releases mainLock so completeTask can signal; false means the run did not finish within 10
   * seconds.
   */
  public boolean cancel() {
    mainLock.lock();
    try {
      if (!cancelable || state != RUNNING) {
        return false;
      }
      state = CANCELLING;
      forceInnerCancel();
      return completed.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      return state==DONE;
    } finally {
      mainLock.unlock();
    }
  }

  public void cancelImmediately() {
    mainLock.lock();
    try {
      if (!cancelable || state != RUNNING) {
        return;
      }
      state = CANCELLING;
      forceInnerCancel();
    } finally {
      mainLock.unlock();
    }
  }

  /**
   * The interrupt only stops the target if its code checks the interrupt flag or is blocked in an
   * interruptible call; thread is the one that entered start.
   */
  protected void forceInnerCancel() {
    log.info("Interrupting task thread. " + this.toString());
    thread.interrupt();
  }

  /**
   * The instance is copied under the lock and queried outside it, so a slow getProgress does not
   * hold mainLock; non-advanced runs return null.
   */
  public Double getProgress() {
    AbstractAdvancedTask instance;
    mainLock.lock();
    try {
      instance = this.advancedTask ? this.advancedClassInstance : null;
    } finally {
      mainLock.unlock();
    }
    if(instance != null) {
      log.info("Pobieram progress wykonywania zadania " + this.toString());
      return instance.getProgress();
    }
    return null;
  }

  public boolean isRunning() {
    return state == RUNNING || state == CANCELLING;
  }

  /**
   * Returns true at once for a running task; otherwise waits on started. Unlike awaitStarted, a
   * DONE task also waits the full timeout.
   */
  public boolean isRunning(long time, TimeUnit unit) {
    if (state == RUNNING || state == CANCELLING) {
      return true;
    }
    mainLock.lock();
    try {
      return started.await(time, unit);
    } catch (InterruptedException e) {
      return state == RUNNING;
    } finally {
      mainLock.unlock();
    }
  }

  /**
   * DONE returns false without waiting, so only a VIRGIN task waits on started.
   */
  public boolean awaitStarted(long time, TimeUnit unit) {
    mainLock.lock();
    try {
      if (state == RUNNING || state == CANCELLING) {
        return true;
      } else if (state == DONE) {
        return false;
      } else {
        return started.await(time, unit);
      }
    } catch (InterruptedException e) {
      return state == RUNNING || state == CANCELLING;
    } finally {
      mainLock.unlock();
    }
  }

  /**
   * A task that is VIRGIN, RUNNING or CANCELLING waits on completed; DONE returns true at once,
   * even when it is left over from an earlier run.
   */
  public boolean awaitCompletion(long time, TimeUnit unit) {
    mainLock.lock();
    try {
      if (state == DONE) {
        return true;
      } else {
        log.info("Czekam " + time + unit.name() + " na zakończenie zadania...");
        return completed.await(time, unit);
      }
    } catch (InterruptedException e) {
      return state == DONE;
    } finally {
      mainLock.unlock();
    }
  }

  public abstract Object getId();
  
  public abstract Object getName();

  public abstract Optional<Long> getMaxWorkingMinutes();

  protected String getComponentSuffix() {
    return "";
  }

  public Status getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "scheduledtask-" + getId();
  }

  public int getState() {
    return state;
  }

  /**
   * Outcome of the last run: success is true only when the target returned, and then result holds
   * its return value; on failure error holds the Throwable.
   */
  public static class Status {
    boolean success;
    Throwable error;
    Object result;

    public boolean isSuccess() {
      return success;
    }

    public Throwable getError() {
      return error;
    }

    public Object getResult() {
      return result;
    }
  }
}
