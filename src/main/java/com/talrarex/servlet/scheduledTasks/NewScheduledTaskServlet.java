/*
 * Lists the methods that can become scheduled tasks and creates new scheduled tasks from form
 * input. A GET with a classname returns info either for that one registered component or for the
 * eligible declared methods of the class, loaded through the plugin class loader. A GET without a
 * classname returns every method found by ScheduledTasksFinder plus every component task in the
 * registry. A POST parses the schedule, category and JSON parameters, builds a ScheduledTasksTable
 * whose parameters point back to it, and hands it to ScheduledTaskService. Both methods answer
 * with JSON from the shared Gson of GsonFactory.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.annotation.ScheduledTasksFinder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NewScheduledTaskServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(NewScheduledTaskServlet.class);
	private static final long serialVersionUID = 7585307126351316890L;
	
	/**
	 * Looked up once, when the class is initialized, so the Spring context must already be
	 * available at that point.
	 */
	private static WorkflowComponentRegistry componentRegistry = SpringContext.getBean(WorkflowComponentRegistry.class);
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String classname = req.getParameter("classname");
		try {
			Method[] methods = null;
			List<Map<String, Object>> methodsInfo = new ArrayList<Map<String, Object>>();
			// A missing or blank classname switches to listing every known task instead of one
			// class.
			if (StringUtils.isNotBlank(classname)) {
				if (ScheduledTasksUtils.isComponent(classname)) {
					ScheduledTask task = ScheduledTasksUtils.getComponent(classname);
					// A component contributes exactly one entry, taken from its own info(), rather
					// than one entry per method.
					methodsInfo.add(task.info());
				} else {
					PluginClassLoaderRegistry classLoaderService = ScheduledTasksUtils.getClassLoaderService();
					// A missing class loader or class leaves this try and ends in the 400 response
					// below, not the generic 500.
					ClassLoader classLoader = classLoaderService.findClassLoader(classname);
					Class<?> clazz = classLoader.loadClass(classname);
					// getDeclaredMethods includes non-public methods and excludes inherited ones;
					// isMethodValid then drops the non-public ones.
					methods = clazz.getDeclaredMethods();
					methodsInfo.addAll(methodsInfo(methods));
				}				
			} else {
				methods = ScheduledTasksFinder.findAll().toArray(new Method[0]);
				methodsInfo.addAll(methodsInfo(methods));	
				// Dodaj zadania zdefiniowane jako komponenty Pwfl				
				log.debug("Dodaje zadania zaplanowane z rejestru komponentów");
				List<ScheduledTask> scheduledTasks = componentRegistry.getScheduledTasks();
				for (ScheduledTask task : scheduledTasks) {
					methodsInfo.add(task.info());
				}
			}
			
			Map<String, Object> result = new HashMap<String, Object>(2);
			result.put("methods", methodsInfo);
			result.put("results", methodsInfo.size());
			
			Gson gson = GsonFactory.getGson();
			resp.getWriter().write(gson.toJson(result));
		} catch (ClassNotFoundException | NoClassLoaderFoundException e) {
			log.debug("Nie znaleziono szukanej klasy");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Keeps only the methods accepted by isMethodValid, in the order given, and turns each into
	 * the map from ScheduledTasksUtils.getMethodInfo.
	 */
	private List<Map<String, Object>> methodsInfo(Method[] methods) {
		List<Map<String, Object>> methodsInfo = new ArrayList<Map<String, Object>>();
		for (Method method: methods) {
			if (isMethodValid(method)) {
				Map<String, Object> methodInfo = ScheduledTasksUtils.getMethodInfo(method);
				methodsInfo.add(methodInfo);
			}
		}
		return methodsInfo;
	}
	
	
	/**
	 * Rejects a method whose name equals any public method of AbstractAdvancedTask, including the
	 * ones inherited from Object, and rejects every non-public method. Matching is by name only,
	 * so a task method called toString, with any parameters, is excluded. Because Object always
	 * adds public methods, the loop runs at least once and the public check always takes effect.
	 */
	private boolean isMethodValid(Method method) {
		Method[] taskMethods = AbstractAdvancedTask.class.getMethods();
		for (Method taskMethod: taskMethods) {
			if (method.getName().equals(taskMethod.getName()))
				return false;
			if (!Modifier.isPublic(method.getModifiers()))
				return false;
		}
		return true;
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.debug("Dodawanie nowego zadania zaplanowanego...");
		
		String name = req.getParameter("name");
		String description = req.getParameter("description");
		String method = req.getParameter("method");
		String classname = req.getParameter("classname");
		String categoryName = req.getParameter("categoryName");
		String categoryId = req.getParameter("categoryId");
		String params = req.getParameter("params");
		String firstRun = req.getParameter("firstRun");
		String periodValue = req.getParameter("periodValue");
		String periodUnit = req.getParameter("periodUnit");
		String active = req.getParameter("active");
		String saveHistory = req.getParameter("savehistory");
		
		Gson gson = GsonFactory.getGson();
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		try {	
			// parsowanie daty
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The first run must match the yyyy-MM-dd HH:mm:ss pattern; a missing or malformed
			// value ends in the catch and answers success false.
			Date firstRunDate = sdf.parse(firstRun);
			
			// wyliczenie wartości okresu	
			long period = 0;
			// Converts the period to milliseconds; for example "hour" with 3 gives 10,800,000. A
			// month counts as 30 days, so 2 months gives 5,184,000,000. An unknown unit leaves the
			// period at 0, and a missing unit fails the whole request.
			if (periodUnit.equals("minute")) {
				period = TimeUnit.MINUTES.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("hour")) {
				period = TimeUnit.HOURS.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("day")) {
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("month")) {
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue)) * 30;
			}
			
			// pobierz kategorię zadania zaplanowanego
			ScheduledTaskCategory taskCategory = null;
			// A category id takes precedence over a name; a name with no match creates and saves a
			// new category; with neither, the task gets no category.
			if (StringUtils.isNotBlank(categoryId)) {
				taskCategory = ScheduledTaskCategoryDAO.get(Long.valueOf(categoryId));
			} else if (StringUtils.isNotBlank(categoryName)) {			
				taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
				if (taskCategory == null) {
					taskCategory = new ScheduledTaskCategory(categoryName);
					ScheduledTaskCategoryDAO.save(taskCategory);
				}
			}
			
			// wyłuskaj listę parametrów zadania
			Type fooType = new TypeToken<ArrayList<ScheduledTasksParametersTable>>() {}.getType();
			// params must be a JSON array of parameter rows, because the list is iterated below.
			List<ScheduledTasksParametersTable> parameters = gson.fromJson(params, fooType);
			// Component tasks always run through "execute", whatever method was sent, and their
			// parameter values are rewritten from the raw params JSON.
			if (ScheduledTasksUtils.isComponent(classname)) {
				// umiesc w parametrze zadania wartosci z wszystkich pol formularza BPE
				ScheduledTasksUtils.replaceWithJsonValues(parameters, params);
				method = "execute";
			}
			
			// ustal czy nowe zadanie powinno być aktywne
			Boolean isActive = false;
			// Follows the HTML checkbox convention: only the exact value "on" turns the flag on,
			// and absence means off.
			if ((active != null) && active.equals("on")) {
				isActive = true;
			}
			
			Boolean logHistory = false;
			if ((saveHistory != null) && saveHistory.equals("on")) {
				logHistory = true;
			}
			
			// utwórz zadanie zaplanowane
			ScheduledTasksTable task = new ScheduledTasksTable(name, 
					description, 
					isActive, 
					classname, 
					method, 
					firstRunDate,
					firstRunDate, 
					null, 
					period, 
					logHistory,
					taskCategory);
			
			// dodaj do zadania parametry
			task.setScheduled_tasks_parameters(parameters);
			// Sets the back-reference on each parameter so that both sides of the task–parameter
			// link are filled before saving.
			for (ScheduledTasksParametersTable param: parameters) {
				param.setScheduled_task(task);
			}			
			
			SpringContext.getBean(ScheduledTaskService.class).addScheduledTask(task);	
			log.debug("Zadanie zaplanowane zostało dodane.");
			result.put("success", true);
			// Set only on the success path; the failure path leaves the attribute unset.
			req.setAttribute("auditSuccess", true);
			resp.getWriter().write(gson.toJson(result));
		} catch (Exception e) {	
			// Failures still answer with HTTP 200 and success false, unlike doGet, which uses
			// error status codes.
			log.error(e.getLocalizedMessage(), e);
			result.put("success", false);
			resp.getWriter().write(gson.toJson(result));
		}
	}
}
