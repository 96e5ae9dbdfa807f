/*
 * Shows the full history of one workflow process. The process id comes from the "ProcessId"
 * request parameter, then the form, then the action's field. When "srt" is 1 and a history is
 * already held in the session, the page is forwarded at once with that data. Otherwise the history
 * variables are loaded, and a read-only Shark transaction resolves the localized process name and
 * builds the page menu from a ProcessHistoryActionSection saved in SectionHolder. An access check
 * must pass before the history and name are put into the session and the view attributes are set.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.plugin.framework.web.support.Section;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;

/**
 * This class prepares data to display a full process history including
 * variables changed
 *
 */
public class ShowProcessHistoryAction extends Action {
    public static Logger log = Logger.getLogger(ShowProcessHistoryAction.class);

    /**
     * These beans are looked up once, when the class loads, and shared by every request.
     */
    private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);
    private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
    private static CheckProcessAccess checkProcess = SpringContext.getBean(CheckProcessAccess.class);

    /**
     * Used only when neither the request nor the form supplies a non-empty process id.
     */
    public String m_sProcessId = null;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.debug("******************************ShowProcessHistoryAction********************");
        ProcessHistoryForm processHistoryForm = (ProcessHistoryForm) form;
        HttpSession session = request.getSession(false);
        request.setAttribute("activeTab", "ShowUserViews.do");
        // session expired
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        String refresh = "";
        refresh = request.getParameter("srt");
        if (refresh == null) {
            refresh = "0";
        }
        log.debug("Sort:" + refresh);
        // Only "srt" equal to "1", compared case-insensitively, re-shows the page; the history
        // left in the session by an earlier request is reused without reloading it. If none is
        // stored, the code falls through to a full load.
        if (refresh.compareToIgnoreCase("1") == 0) {
            HistoryVariable[] aViewList1 = (HistoryVariable[]) session
                    .getAttribute("activitiesHistory");
            if (aViewList1 == null) {
                log.debug("viewList null:" + aViewList1);
            } else {
                log.debug("activitiesHistory not null:" + aViewList1);
                return mapping.findForward("showProcessHistory");
            }

        }

        String procId = request.getParameter("ProcessId");
        String tasks = request.getParameter("tasks");
        // Request parameters take precedence, and the form fills only the values the request
        // lacks.
        if (processHistoryForm != null) {
            if (tasks == null) {
                tasks = processHistoryForm.getTasks();
            }

            if (procId == null) {
                procId = processHistoryForm.getProcessId();
            }
        }
        // StringUtils.isEmpty treats both null and "" as missing, unlike the null-only checks
        // above.
        if (StringUtils.isEmpty(procId)) {
            if (StringUtils.isNotEmpty(m_sProcessId)) {
                log.debug("Pobieram zewn\u0119trzne id procesu:" + m_sProcessId);
                procId = m_sProcessId;
            }
        }

        log.debug(" procId: " + procId);
        HistoryVariable[] activitiesHistory = null;

        // The history is loaded before the access check, but it is stored in the session only
        // after that check passes.
        activitiesHistory = HistoryVariable.getProcessHistory(procId);

        String processName = null;
        // A copy of the id that the anonymous callback below can capture.
        String processId = procId;

        SharkTransactionTemplate tx = new SharkTransactionTemplate();
        tx.setReadOnly(true);
        processName = tx.execute(new SharkTransactionCallback<String>() {
            @Override
            public String doInSharkTransaction(SharkTransaction transaction, TransactionStatus status)
                    throws Exception {
                ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(transaction);
                WfProcess proc = ea.getProcess(transaction, processId);
                // The menu is built inside the transaction because generateMenu needs the
                // transaction to read the process key, name and state.
                request.setAttribute("menu", generateMenu(proc, transaction));
                // The raw process name is localized through LanguageUtils, using the process
                // definition id.
                return LanguageUtils.getProcessName(proc.name(transaction),
                        SharkFunctions.getProcessDefId(transaction, processId));
            }
        });
        Locale locale = LocaleContextHolder.getLocale();
        // Only a tasks value of "TRUE", compared case-insensitively, selects the "Zadan" message
        // key; null or any other value selects "Uzytkownikow".
        if ((tasks == null) || (tasks.compareToIgnoreCase("TRUE") != 0)) {
            request.setAttribute("viewtasks", MessageHelper.getMessage("Uzytkownikow", locale));
        } else {
            request.setAttribute("viewtasks", MessageHelper.getMessage("Zadan", locale));
        }

        // base URL of the application: scheme, host, port and context path
        int uriLenght = request.getRequestURI().length();
        int urlLenght = request.getRequestURL().length();
        String contextPath = request.getRequestURL().toString().substring(0, urlLenght - uriLenght)
                + request.getContextPath();

        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        // The definition id is fetched through Shark's admin interface, outside the transaction
        // above.
        String processDefId = adminMisc.getProcessDefinitionId(procId);

        String userName = (String) session.getAttribute("username");

        // When access is denied, the check puts an error message on the request and the session is
        // left untouched.
        if (!checkProcess.validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(request, userName, procId)) {
            return mapping.findForward("showErrorMessage");
        }

        // Keeping the history in the session is what allows the "srt" shortcut at the top to
        // re-show the page later.
        session.setAttribute("activitiesHistory", activitiesHistory);
        session.setAttribute("procName", processName);
        request.setAttribute("contextPath", contextPath);
        request.setAttribute("contextPath1", contextPath);
        request.setAttribute("processDefId", processDefId);
        request.setAttribute("processId", procId); // externalId
        request.setAttribute("tasks", tasks);

        // Sprawdz czy BPMNController jest skonfigurowany.
        request.setAttribute("simulationAvailable", BPMNController.isProcessSimulationAvailable());
        request.setAttribute("actionName", "SimulateProcess");
        request.setAttribute("auditSuccess", true);

        // Boolean.valueOf yields true only for "true" in any case, so a missing or unrecognized
        // property value leaves the chart off.
        request.setAttribute("showGantt",
                Boolean.valueOf(Shark.getInstance().getProperties().getProperty("GanttChart.Enabled", "false")));

        return (mapping.findForward("showProcessHistory"));
    }

    /**
     * Saves a section describing the process into SectionHolder, then returns the items of the
     * process-history menu whose conditions hold for that section.
     */
    private List<MenuItem> generateMenu(WfProcess proc, SharkTransaction t) throws BaseException {
        String id = proc.key(t);
        String type = SharkFunctions.getProcessDefId(t, id);
        String name = LanguageUtils.getProcessName(proc.name(t), type);
        String state = proc.state(t);

        ProcessHistoryActionSection section = new ProcessHistoryActionSection(id, type, name, state);
        sectionHolder.save(section);

        return webFragmentsManager.getMenu(ProcessHistoryActionSection.KEY).applyConditions(section).getItems();
    }

    /**
     * Holds the process id, definition id, localized name and parsed state under KEY, so menu item
     * conditions can be evaluated against them.
     */
    public static class ProcessHistoryActionSection extends Section {
        public static final String KEY = "system.process.history.menu";

        private String processId;

        private String processType;

        private String processName;

        private ProcessState processState;

        public ProcessHistoryActionSection(String id, String type, String name, String state) {
            super(KEY);
            processId = id;
            processType = type;
            processName = name;
            // The raw Shark state string is converted once into a ProcessState.
            processState = ProcessState.getState(state);
        }

        public String getProcessId() {
            return processId;
        }

        public String getProcessName() {
            return processName;
        }

        public String getProcessType() {
            return processType;
        }

        public ProcessState getProcessState() {
            return processState;
        }
    }
}
