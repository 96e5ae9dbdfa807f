/*
 * Runs the sequential acceptance of an activity under the manager's user and the given locale. On
 * any failure it logs the error and reindexes the activity synchronously, and it clears the user
 * and locale context in a finally block.
 */
package com.talrarex.enhydra.shark;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Task do przypisywania startwania zadania.
 */
public class WfActivityAcceptanceTask implements Runnable {

  public static final Logger LOG = Logger.getLogger(WfActivityAcceptanceTask.class);

  private Locale locale;
  private WfActivityManager wfActivityManager;

  public WfActivityAcceptanceTask(WfActivityManager wfActivityManager, Locale locale) {
    // A null manager is rejected at construction, so run can call it without checking.
    if (null == wfActivityManager) {
      throw new NullPointerException("Nie podano menadżera zadania.");
    }
    this.wfActivityManager = wfActivityManager;
    this.locale = locale;
  }

  @Override
  public void run() {
    UserContext.activate(UserInfoCache.get().get(wfActivityManager.getUserName()));
    try {
      // The locale is bound to the thread, so it has to be set on this thread before
      // acceptActivitySequentially and the code it calls can see it.
      LocaleContextHolder.setLocale(locale);
      wfActivityManager.acceptActivitySequentially();
    } catch (Throwable th) {
      // Throwable is caught here, so Errors as well as exceptions lead to the log entry and the
      // reindex instead of escaping run.
      LOG.error(th.getMessage(), th);  
      ActivityIndexingWrapper.get().indexSync(wfActivityManager.getProcessId(), wfActivityManager.getActivityId(), true, true);
    } finally {
      // Clears both thread-bound contexts so that a reused pool thread carries neither into its
      // next task.
      UserContext.deactivate();
      LocaleContextHolder.resetLocaleContext();
    }
  }
}
