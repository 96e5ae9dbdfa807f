/*
 * Assigns one parallel task per call: each run picks the next user from the ';'-separated
 * executors list, writes that user's id into executor and writes that user's share of the shared
 * values into the process context. On the first run, when buffer is empty, createBuffer builds one
 * Executor record per user and saveBuffer stores the list as JSON in buffer. Later runs read that
 * JSON back, so buffer is state kept between runs. countLoop derives the position from the
 * executor value left by the previous run, so the users are served in list order. When the last
 * user has been assigned, action is set to "merge".
 */
package com.valdador.client.automatictask.paralleltask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.form.tool.StandardTool;
import com.talrarex.util.form.tool.StandardToolParameter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Zadanie podziału zadań równoległych
 */
@StandardTool(
		id = "controller",
		name = "Controller - podzia\u0142 zada\u0144 r\u00f3wnoleg\u0142ych",
		category = "Zadania r\u00f3wnoleg\u0142e",
		description = "Zadanie s\u0142u\u017cy do przydzielenia r\u00f3wnoleg\u0142ego zadania do wielu u\u017cytkownik\u00f3w",
		icon="img/tool.png",
		type= StandardTool.Type.JAVA_APPLICATION)
public class Controller
{
	private static Logger log = Logger.getLogger(Controller.class);

	
	/**
	 * Metoda wykonująca zadanie
	 * 
	 * @param processId identyfikator procesu
	 * @param activityId identyfikator aktywności
	 * @param action nazwa zmiennej sterującej przebiegiem zakładki
	 * @param executors zmienna procesowa zawierająca identyfikatory realizatorów zadań oddzielonych ";"
	 * @param executor zmienna procesowa zawierająca identyfikator realizatora zadania (nalezy ją uwzględnić przy definiowaniu zadania równoległego)
	 * @param buffer zmienna globalna służąca do efektów pracy zadań
	 * @param variables lista zmiennych oddzielonych ";", które są wypełniane przez realizatora zadania równoległego
	 * @param variablesInf lista zmiennych oddzielonych ";", które są wypełniane przez proces
	 * 
	 * @throws Exception w przypadku niepowodzenia podczas wykonywania zadania 
	 */
	public static void execute(
			@StandardToolParameter(
					id = "processId",
					description = "Identyfikator procesu",
					mode=StandardToolParameter.Mode.IN)
				AppParameter processId,
			@StandardToolParameter(
					id = "activityId",
					description = "Identyfikator zadania",
					mode=StandardToolParameter.Mode.IN)
				AppParameter activityId,
			@StandardToolParameter(
					id = "action",
					description = "Akcja do sterowania procesem",
					mode=StandardToolParameter.Mode.IN_OUT)
				AppParameter action,
			@StandardToolParameter(
					id = "executors",
					description = "Lista identyfikator\u00f3w wykonawc\u00f3w zada\u0144 r\u00f3wnoleglych, oddzielonych \u015brednikiem",
					mode = StandardToolParameter.Mode.IN)
				AppParameter executors,
			@StandardToolParameter(
					id = "executor",
					description = "Zmienna procesowa zawieraj\u0105ca identyfikator u\u017cytkownika, kt\u00f3remu zostanie przypisane zadanie (nale\u017cy to uwzgl\u0119dni\u0107 w zadaniu r\u00f3wnoleg\u0142ym)",
					mode = StandardToolParameter.Mode.IN_OUT)
				AppParameter executor,
			@StandardToolParameter(
					id = "buffer",
					description = "Bufor s\u0142u\u017c\u0105cy do \u0142\u0105czenia efekt\u00f3w pracy",
					mode = StandardToolParameter.Mode.IN_OUT)
				AppParameter buffer,
			@StandardToolParameter(
					id = "variables",
					description = "Lista zmiennych oddzielonych \u015brednikiem, kt\u00f3re b\u0119d\u0105 po\u0142\u0105czone. S\u0105 to zmienne, uzupe\u0142niane przez realizatora zadania r\u00f3wnoleg\u0142ego",
					mode = StandardToolParameter.Mode.IN)
				AppParameter variables,
			@StandardToolParameter(
					id = "variablesInf",
					description = "Przykladowy parametr",
					mode = StandardToolParameter.Mode.IN)
				AppParameter variablesInf) throws Exception
	{		
		//get process context
		String sProcessId = processId.the_value.toString();
		ProcessService processService = ServiceFactory.getProcessService();
		// The map is changed in place by both loops below and written back once by
		// setProcessContext.
		Map <String, Object> processContext = processService.getProcessContext(sProcessId);
		
		//get counter and list of executors 
		List<String> listExecutors = Arrays.asList(executors.the_value.toString().split(";"));
		// split drops trailing empty strings, so "a;b;" counts 2 executors, while an empty string
		// still yields one empty entry.
		int nrOfExecutors = listExecutors.size();
		// 1-based position of the user to assign on this run; see countLoop.
		int counter = countLoop(executor.the_value.toString(), listExecutors);
		
		//create buffer list
		List<Executor> executorsList;
		// An empty buffer marks the first run, so the list is built once here and read back by
		// every later run.
		if (buffer.the_value.toString().length() == 0)
		{
			// All three parameters split on ';' like executors, so that index i of each per-user
			// value lines up with the i-th user.
			executorsList = createBuffer(
					executors.the_value.toString().split(";"), 
					variables.the_value.toString().split(";"),
					variablesInf.the_value.toString().split(";"),
					processContext);
			buffer.the_value = saveBuffer(executorsList);
		}
		else
		{			
			ObjectMapper mapper = new ObjectMapper();
			// Reads back the JSON that saveBuffer wrote on an earlier run; a buffer that does not
			// parse makes readValue throw out of execute.
			executorsList = mapper.readValue(
					buffer.the_value.toString(), 
					mapper.getTypeFactory().constructCollectionType(List.class, Executor.class));
		}	
		
		//get parallel executor	
		Executor currentExecutor = executorsList.get(counter-1);
		// counter-1 turns the 1-based position into a list index; for users a;b;c with executor b,
		// countLoop gives 3 and user c at index 2 is assigned.
		executor.the_value = currentExecutor.getUserId();		
		
		//set variables (other variables are updating automaticaly)
		for (String variable : currentExecutor.getVariables().keySet())
		{
			processContext.put(variable, currentExecutor.getVariablesInf().get(variable));
		}	
		//put variablesInf to process context
		for (String variableInf : currentExecutor.getVariablesInf().keySet())
		{
			// Publishes this user's piece of each shared list under the plain variable name, for
			// example "y" from "x;y;z" for the second user.
			processContext.put(variableInf, currentExecutor.getVariablesInf().get(variableInf));
		}
		processService.setProcessContext(sProcessId, processContext);
		
		//all tasks created, switch to merge
		if (nrOfExecutors == counter)
		{
			// Reached when the user just assigned is the last in the list; a further run would
			// compute a position past the end and get would throw.
			action.the_value = "merge";
			log.info("Utworzono " + counter + " zada\u0144.");
		}
	}
	
	/**
	 * Builds one Executor per user, in list order; for user i, each variablesInf name takes the
	 * i-th ';'-separated piece of that process variable, and each variables name takes the same
	 * piece only when it is also a variablesInf name.
	 */
	private static List<Executor> createBuffer(
			String[] users,
			String[] variables,
			String[] variablesInf,
			Map <String, Object> processContext)
	{
		List<Executor> buffer = new ArrayList<Executor>();
		for (int i=0; i<users.length; i++)
		{
			Executor executor = new Executor();
			executor.setUserId(users[i]);		
			
			//get information variables
			Map<String, Object> variablesInfMap = new HashMap<String, Object>();			
			for (String variable : variablesInf)
			{
				try
				{
					// An empty parameter splits into a single empty name, which is skipped here.
					if (!variable.isEmpty())
					{
						variablesInfMap.put(variable, processContext.get(variable).toString().split(";")[i]);
					}
				}
				catch(IndexOutOfBoundsException ex)
				{
					// Raised when the process variable has fewer ';'-separated values than there
					// are users; that name is left out of this user's map and the loop goes on.
					log.error("W parametrze variablesInf podano nie poprawn\u0105 zmienn\u0105: ".concat(variable), ex);
				}
			}
			
			executor.setVariablesInf(variablesInfMap);
			
			
			//get parallel variables			
			Map<String, Object> variablesMap = new HashMap<String, Object>();			
			for (String variable : variables)
			{
				// A name absent from variablesInfMap, including one dropped by the catch above,
				// starts as null.
				if (!variablesInfMap.keySet().contains(variable))
				{
					variablesMap.put(variable, null);
				}
				else
				{
					variablesMap.put(variable, processContext.get(variable).toString().split(";")[i]);
				}
			}
			executor.setVariables(variablesMap);
			
			//add to buffer
			buffer.add(executor);
		}
		return buffer;
	}
	
	
	/**
	 * Returns the 1-based position of the user after currentExecutor: 1 while executor is empty,
	 * otherwise indexOf plus 2, for example 2 after the first user. A name not in the list gives
	 * indexOf -1 and so position 1 again.
	 */
	private static int countLoop(String currentExecutor, List<String> listExecutors)
	{
		if (currentExecutor.length() == 0)
			return 1;
		else
		{
			int pos = listExecutors.indexOf(currentExecutor) + 1;
			return pos+1;
		}		
	}
	
	/**
	 * Serializes the list to JSON; on failure it logs and returns an empty string, which the next
	 * run treats as no buffer and rebuilds.
	 */
	private static String saveBuffer(List<Executor> buffer)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			return mapper.writeValueAsString(buffer);
		} 
		catch (JsonProcessingException e)
		{
			log.error("Nie mo\u017cna zapisa\u0107 bufora");
			return "";
		}
	}
	
}
