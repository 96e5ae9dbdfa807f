/*
 * Records the result of one finished parallel task and, once all tasks are in, joins the results
 * into process variables. Each run reads the JSON buffer, finds the Executor whose userId matches
 * executor, refills its variables from the activity context and writes the buffer back. isMerged
 * then uses SQL to count the activities of this step that carry the executors variable. When the
 * counts show that every group is complete, each variable's per-user values are joined with ';'
 * into the process context. After that, action becomes "summary" and executor and buffer are
 * cleared.
 */
package com.valdador.client.automatictask.paralleltask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.form.tool.StandardTool;
import com.talrarex.util.form.tool.StandardToolParameter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

/**
 * Zadanie łączenia danych z zadań równoległych
 */
@StandardTool(
		id = "merge",
		name = "Merge - \u0142\u0105czenie zada\u0144 r\u00f3wnoleg\u0142ych",
		category = "Zadania r\u00f3wnoleg\u0142e",
		description = "Zadanie s\u0142u\u017cy do po\u0142\u0105czenia danych z zada\u0144 wykonywanych r\u00f3wnolegle przez wielu u\u017cytkownik\u00f3w.",
		icon="img/tool.png",
		type= StandardTool.Type.JAVA_APPLICATION)
public class Merge
{
	private static Logger logger = Logger.getLogger(Merge.class);

	
	/**
	 * Metoda wykonująca zadanie
	 * 
	 * @param processId identyfikator procesu
	 * @param activityId identyfikator aktywności
	 * @param action nazwa zmiennej sterującej przebiegiem zakładki
	 * @param executors zmienna procesowa zawierająca identyfikatory realizatorów zadań oddzielonych ";"
	 * @param executor zmienna procesowa zawierająca identyfikator realizatora zadania (nalezy ją uwzględnić przy definiowaniu zadania równoległego)
	 * @param buffer zmienna globalna służąca do efektów pracy zadań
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
				AppParameter buffer) throws Exception
	{		
		ProcessService processService = ServiceFactory.getProcessService();
    	ActivityService activityService = ServiceFactory.getActivityService();
    	
    	//get process context and activity 
    	String sProcessId = processId.the_value.toString();
    	String sActivityId = activityId.the_value.toString();
    	// The definition id, not the instance id, is what isMerged uses to find all activities of
    	// this step.
    	String sActivityDefId = activityService.
    			getActivity(sProcessId, sActivityId, new String[] {}).
    			getActivityDefinitionId();
    	// The activity context supplies the values entered in this task; the process context
    	// receives the joined results.
    	Map <String, Object> activityContext = activityService.getActivityContext(sProcessId, sActivityId);
    	Map <String, Object> processContext = processService.getProcessContext(sProcessId);
    	
    	
    	//get list executors 
    	List<Executor> executorsList = getBuffer(buffer.the_value.toString());
    	
    	//find current executor and get his variables
    	Executor currentExecutor = null;
    	for (Executor executorUser : executorsList)
    	{
    		// Takes the first buffer entry whose userId equals the executor value.
    		if (executorUser.getUserId().equals((String)executor.the_value))
    		{
    			currentExecutor = executorUser;
    			break;
    		}
    	}
    	
    	//get variables values
    	Map<String, Object> variablesMap = new HashMap<String, Object>();
    	// Only names already in the entry's variables map are read, so the names fixed when the
    	// buffer was built decide what is collected; a name absent from the activity context
    	// becomes null.
    	for (String variable : currentExecutor.getVariables().keySet())
    	{
    		variablesMap.put(variable, activityContext.get(variable));
    	}
    	// The new map replaces the old one, and the whole list is then serialized back into buffer
    	// so that later runs see this user's values.
    	currentExecutor.setVariables(variablesMap);
    	
		//save buffer
		buffer.the_value = saveBuffer(executorsList);
    	
		// get executors number size
		int iExecutorsSize = executorsList.size();
    	
		// get executors variable name
		String sExecutorsVar = executors.the_actual_name.toString();
		
    	//check if merge
    	if (isMerged(sProcessId, sActivityDefId, sExecutorsVar, iExecutorsSize))
    	{
    		//update variablesInf    	
    		for (String variable : currentExecutor.getVariablesInf().keySet())
    		{
    			// Each name's values from all users are joined in buffer order, for example x, y
    			// and z become "x;y;z", the same layout that createBuffer splits.
    			List<Object> variableValues = new ArrayList<Object>();;
    			for (Executor executorUser : executorsList)
    			{
    				variableValues.add(executorUser.getVariablesInf().get(variable));
    			}
    			// StringUtils.join writes null as an empty piece, so x, null and z give "x;;z".
    			processContext.put(variable, StringUtils.join(variableValues, ";"));
    		}
    		//update variables
    		for (String variable : currentExecutor.getVariables().keySet())
    		{
    			// The same joining for variables, which now hold what each user entered.
    			List<Object> variableValues = new ArrayList<Object>();;
    			for (Executor executorUser : executorsList)
    			{
    				variableValues.add(executorUser.getVariables().get(variable));
    			}
    			processContext.put(variable, StringUtils.join(variableValues, ";"));
    		}	
    		//save process context
    		processService.setProcessContext(sProcessId, processContext);
    		
			//execute summary process 
			action.the_value = "summary";	
			// With executor and buffer empty, a later Controller run starts again from the first
			// user with a newly built list.
			executor.the_value = "";
			buffer.the_value = "";
    	}
	}
	
	/**
	 * An empty or unparsable buffer yields an empty list rather than an exception; the parse error
	 * is only logged.
	 */
	private static List<Executor> getBuffer(String sBuffer)
	{
		List<Executor> buffer = new ArrayList<Executor>();
		if (sBuffer.length() > 0)
		{
			ObjectMapper mapper = new ObjectMapper();
			try
			{
				buffer = mapper.readValue(sBuffer, mapper.getTypeFactory().constructCollectionType(List.class, Executor.class));
			} catch (IOException e)
			{
				logger.error("Nie mo\u017cna odczyta\u0107 bufora");
			}
		}
		return buffer;
	}
	
	
	/**
	 * Returns an empty string on failure, which getBuffer later reads as an empty list.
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
			logger.error("Nie mo\u017cna zapisa\u0107 bufora");
			return "";
		}
	}
	
	/**
	 * Tells whether every parallel task of this step has reached Merge. The query counts
	 * activitydata rows for the executors variable, grouped by its text, over the activities with
	 * this definition in this process. The counts are then pooled by list length, and the current
	 * run adds one under iKey. The result is true only if each pooled count is a whole multiple of
	 * its list length.
	 */
	private static boolean isMerged(String sProcessId, String sActivityDefId, String sExecutorsVar, int iKey)
	{
		
		//count number with free variables
		List<Integer[]> list = new ArrayList<Integer[]>();
		
		// get object id 
		String objectid = NativeDatabase.getSharkObjectIdColumnName();

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();

		// Grouping by the raw executors text gives each distinct user list its own count before
		// pooling by length.
		builder.setQuery(new StringBuilder().
				append("SELECT count(*) as c, variablevaluevchar FROM activitydata WHERE activity IN (SELECT ").
				append(objectid).
				append(" FROM activities ").
				append("WHERE processid = :processid AND activitydefinitionid = :actdefid) ").
				append("AND variabledefinitionid = :variabledefid ").
				append("GROUP BY variablevaluevchar").toString());

		builder.setParameter("processid", sProcessId);
		builder.setParameter("actdefid", sActivityDefId);
		// the_actual_name is the name of the process variable bound to executors, so rows are
		// matched by variable name, not by value.
		builder.setParameter("variabledefid", sExecutorsVar);

		builder.addScalar("c", StandardBasicTypes.INTEGER);
		builder.addScalar("variablevaluevchar", StandardBasicTypes.STRING);

		List<Map<String, Object>> result = finder.find(builder);
		
		for (Map<String, Object> record : result)
		{
			// The key is the number of users in that list, for example 3 for "a;b;c".
			int key = record.get("variablevaluevchar").toString().split(";").length;
			int value = Integer.parseInt(record.get("c").toString());
			
			boolean inserted = false;
			for (Integer[] counted : list)
			{
				// Lists of equal length share one counter, so their row counts add up.
				if (counted[0].equals(key))
				{
					counted[1] += value;
					inserted = true;
					break;
				}
			}
			if (!inserted)
				list.add(new Integer[] {key, value});			
		}
		
		// add current executor
		boolean inserted = false;
		// The running task adds one to the counter for the buffer's size, creating that counter if
		// no row matched.
		for (Integer[] counted : list)
		{					
			if (counted[0].equals(iKey))
			{
				counted[1]++;
				inserted = true;
				break;
			}
		}
		if (!inserted)
		{
			list.add(new Integer[] {iKey, 1});	
		}

		boolean end = true;
		for (Integer[] counted : list)
		{					
			// Worked case: with three users and two matching rows, 2+1=3 and 3%3 is 0, so the
			// merge runs; with one row, 1+1=2 and 2%3 is 2, so not yet.
			if (counted[1] % counted[0] != 0)
			{
				end = false;
			}
		}
		return end;
	}	
}
