/*
 * Serves the scheduled task list and the actions on single tasks. GET returns tasks either for one
 * numeric category id or, for "all", from ScheduledTasksTableDAO. Each task becomes a
 * ScheduledTaskDTO enriched with progress, annotations and plugin id. POST dispatches on action
 * (cancel, execute, remove, update, awaitcompletion) for the task in id, through the executor of
 * the ScheduledTasksManager singleton or ScheduledTaskService. update edits one property inside a
 * Hibernate transaction; when activity or next run changes, it then reschedules the task or
 * removes it from the scheduler.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Zwraca listę zadań zaplanowanych oraz pozwala zarządzać zadaniami zaplanowanymi. 
 *
 */
public class ScheduledTasksServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(ScheduledTasksServlet.class);
	private static final long serialVersionUID = -3751829665978223107L;
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String categoryParam = req.getParameter("category");
		Gson gson = GsonFactory.getGson();
		try {
			Long categoryId = null;
			// A missing or empty category, and "all", both leave categoryId null; a non-numeric
			// value ends the request with status 400 and no body.
			if ((categoryParam != null) && (!categoryParam.isEmpty())) {
				if (!"all".equalsIgnoreCase(categoryParam)) {
					try {
						categoryId = Long.valueOf(categoryParam);	
					} catch (NumberFormatException e) {
						log.info("Niepoprawne parametry!", e);
						resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
			}
			
			log.debug("Pobieranie wszystkich zadań z kategorii id: " + categoryId);
			List<ScheduledTasksTable> tasks = null;
			// "all" is checked again because categoryId is null both for "all" and for a missing
			// parameter; only "all" goes to ScheduledTasksTableDAO, while a missing parameter
			// queries the category DAO with a null id.
			if ("all".equalsIgnoreCase(categoryParam)) {
				tasks = ScheduledTasksTableDAO.getWithParameters(null, null, null, null, null, null);
			} else {
				tasks = ScheduledTaskCategoryDAO.getTasksWithParameters(categoryId);
			}
			
			
			// Przygotuj listę ScheduledTaskDTO, które zostaną zwrócone w odpowiedzi
			List<ScheduledTaskDTO> result = new ArrayList<>();
			for (ScheduledTasksTable task : tasks) {
				ScheduledTaskDTO dto = ScheduledTaskDTO.valueOf(task);
				// Progress is asked from the executor only for tasks marked as processing; other
				// DTOs keep their default progress.
				if (dto.getProcessing()) {			
					// uzupełnij dane o procentowy postęp wykonania zadania
					dto.setProgress(ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(task.getId()));
				}
				
				// Dodaj adnotacje zadania do DTO
				ScheduledTasksUtils.fillTaskAnnotations(dto, task.getScheduled_tasks_parameters());
				
				// The plugin id is set only when a component entity exists for this task id;
				// otherwise it stays unset.
				if (ScheduledTasksUtils.isComponent(task)) {
					// znajdź rodzica komponentu
					ScheduledTaskComponentEntity componentTask = getComponentService().
							findByScheduledTaskId(task.getId());
					if (componentTask != null) {
						String pluginId = componentTask.getPluginId();
						dto.setPluginId(pluginId);						
					}
				}
				
				result.add(dto);
			}

			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("tasks", result);
			// total always equals the number of DTOs in tasks.
			resultMap.put("total", result.size());

			log.debug("Znalezionych zadań: " + result.size());
			resp.getWriter().write(gson.toJson(resultMap));
		} catch (Exception e) {
			// Failures set status 500 without a body, while doPost uses sendError.
			log.error(e.getLocalizedMessage(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	/**
	 * Fetched from the Spring context on every call rather than cached in a field.
	 */
	private ScheduledTaskComponentService getComponentService() {
		return SpringContext.getBean(ScheduledTaskComponentService.class);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Long taskId = null;
		String action = req.getParameter("action");
		Gson gson = GsonFactory.getGson();
		try {
			// A missing or non-numeric id throws NumberFormatException; it is swallowed here so
			// that taskId stays null and the request gets 400 below.
			taskId = Long.valueOf(req.getParameter("id"));
		} catch (NumberFormatException e) {

		}
				
		if ((action != null) && (taskId != null)) {
			Long id = taskId.longValue();
			Map<String, Object> result = new HashMap<String, Object>();
			try {
				if (action.equals("cancel")) {
					boolean success = ScheduledTasksManager.getInstance().getExecutor().cancelTask(id);
					result.put("success", success);
					req.setAttribute("auditSuccess", true);
				}  else if (action.equals("execute")) {					
					// Waits at most 5 seconds for the task to start; progress is added to the
					// answer only when that succeeds.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().executeTask(id, 5, TimeUnit.SECONDS);
					if (success) {
						Double progress = ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(id);					
						result.put("progress", progress);	
					}
					result.put("success", success);	
					req.setAttribute("auditSuccess", true);
				} else if (action.equals("remove")) {
					// A running task is never deleted; the answer is then success false, and no
					// audit attribute is set.
					if (!ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(id)) {
						SpringContext.getBean(ScheduledTaskService.class).deleteScheduledTask(id);
						result.put("success", true);
						req.setAttribute("auditSuccess", true);
					} else {
						result.put("success", false);
					}
				} else if (action.equals("update")) {		
					String property = req.getParameter("property");
					String value = req.getParameter("value");
					String componentParamId = req.getParameter("componentParameterId");
					boolean success = updateTask(id, property, value, componentParamId);
					result.put("success", success);	
					req.setAttribute("auditSuccess", true);
				} else if (action.equals("awaitcompletion")) {
					// Blocks the request for up to 28 seconds; this action sets no audit
					// attribute.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().awaitCompletion(id, 28, TimeUnit.SECONDS);
					result.put("success", success);
				} else {
					log.warn("Nieznana akcja: " + action);
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				resp.getWriter().write(gson.toJson(result));
			} catch (TaskNotExecutingException e) {
				log.debug("Zadanie nie jest aktualnie wykonywane.");
				result.put("success", false);
				resp.getWriter().write(GsonFactory.getGson().toJson(result));
			} catch (Exception e) {
				log.error(e.getLocalizedMessage(), e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		} else {
			log.warn("Brak wymaganych parametrów!");				
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}	
	
	/**
	 * Aktualizuje właściwości zadania zaplanowanego.
	 */
	private boolean updateTask(Long id, String propertyName, String value, String componentParamId) {
		// Loads the task and applies one property inside a single transaction. Any exception, such
		// as a bad number or date or a null task, rolls back and returns false. An unknown
		// property name changes nothing, yet still commits and returns true.
		Transaction transaction = null;
		ScheduledTasksTable task = null;
		boolean success = true;		
		try {
			Session session = HibernateUtil.getSession(); 
			transaction = session.beginTransaction();
			task = ScheduledTasksTableDAO.get(session, id);
			
			// Property names are compared case-insensitively, except the "param" prefix, which
			// must be lower case.
			if (propertyName.equalsIgnoreCase("name")) {
				task.setName(value);
			} else if (propertyName.equalsIgnoreCase("desc")) {
				task.setDescription(value);
			} else if (propertyName.equalsIgnoreCase("nextRun")) {
				// Expects a 'T' between date and time, unlike the space used when a task is
				// created.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				task.setNext_run(sdf.parse(value));
			} else if (propertyName.equalsIgnoreCase("active")) {
				task.setIs_active(Boolean.valueOf(value));
			} else if (propertyName.equalsIgnoreCase("saveHistory")) {
				task.setSaveHistory(Boolean.valueOf(value));
			} else if (propertyName.startsWith("param")) {
				// The suffix after "param" is the parameter position, so "param3" selects position
				// 3; a non-numeric suffix throws and returns false.
				Integer position = new Integer(propertyName.substring(5));
				ScheduledTasksParametersTable param = null;
				// If no parameter has that position, param stays null and is passed to
				// validateParam as is.
				for (ScheduledTasksParametersTable par : task.getScheduled_tasks_parameters()) {
					if (par.getParameter_position().equals(position)) {
						param = par;
						break;
					}
				}

				if (ScheduledTasksUtils.validateParam(param, value)) {
					if (ScheduledTasksUtils.isComponent(task)) {
						// For component tasks the raw value is wrapped into a JSON value under
						// componentParamId before it is stored.
						value = ScheduledTasksUtils.createSingleJsonValue(componentParamId, value);
					}
					param.setParameter_value(value);
				} else {
					// A rejected value changes nothing, but the transaction still commits and the
					// method reports false.
					success = false;
				}
			} else if (propertyName.equalsIgnoreCase("period")) {						
				// Taken directly as milliseconds, with no unit conversion, so "60000" means one
				// minute.
				Long period = Long.valueOf(value);
				task.setPeriod_miliseconds(period);
			}
			transaction.commit();
		} catch (Exception e) {		
			try {
				// A rollback failure is only logged, so the original error still ends in false.
				transaction.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			log.error(e.getLocalizedMessage(), e);
			return false;
		}
		
		// zmieniono status lub datę uruchomienia zadania, zatem trzeba aktualizować również plan
		// zadania w schedulerze
		if ((task != null) && (propertyName.equalsIgnoreCase("active") || propertyName.equalsIgnoreCase("nextRun"))) {					
			// Reached only after a successful commit, because the catch returns early. An active
			// task gets a fresh periodic instance from PeriodicTaskResolver and is scheduled; an
			// inactive one is removed from the scheduler by id.
			if (task.getIs_active()) {
				AbstractPeriodicTask<? extends AbstractTask> periodicTask = SpringContext.getBean(PeriodicTaskResolver.class).getInstance(task);
				ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
			} else {
				ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
			}
		}
			
		// false here means only that parameter validation failed; all other failures already
		// returned false above.
		return success;		
	}
}
