/*
 * Holds an in-memory snapshot of every workflow process in the loaded XPDL packages, keyed by
 * process id, together with the data-field variables each process declares. Each call to instance
 * builds a fresh snapshot from the package manager. The query methods answer which processes use a
 * variable, which variables a process has, and which database table belongs to a process.
 */
package com.talrarex.util.reports.sqlquery;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;

/**
 * Informacje o procesach i ich zmiennych wczytane z pakietów XPDL.
 */
public class _Variables implements Variables {
	
	/** Ostatnio utworzona instancja */
	private static _Variables instance = null;
	
	/**
	 * Mapa procesów po id procesu
	 */
	private HashMap<String, ProcessData> processes = 
		new HashMap<String, ProcessData>();
	
	
	
	/**
	 * Klasa prywatna przechowująca informacje o danym worfklowie.
	 */
	private class ProcessData
	{
		public String name;
		public HashMap<String, String> variables = 
			new HashMap<String, String>();
		public String id;
		
		public ProcessData(WorkflowProcess wp)
		{
			// Only entries whose element name is DataField are kept, so other kinds of entries
			// from getAllVariables never reach the query methods.
			Map<String, DataField> vars = wp.getAllVariables();
			for(String key : vars.keySet())
			{
				XMLCollectionElement el = vars.get(key);
				if(el.toName().equals("DataField"))
					variables.put(key, vars.get(key).getId());
			}
			this.id = wp.getId();
			this.name = wp.getName();
		}
	}
	
	/**
	 * Tworzy nową instancję z aktualnymi danymi i ją zwraca
	 */
	public static synchronized _Variables instance() {
		// Never reuses the previous instance. Every call reloads all packages, so callers holding
		// an older instance keep its data.
		instance = new _Variables();
        return instance;
	}
	
	public static synchronized void reset()
	{
		// Rebuilds the snapshot and stores it in the static field without returning it.
		instance = new _Variables();
	}
	
	/**
	 * Prywatny konstruktor wczytujący procesy i ich zmienne ze wszystkich pakietów
	 */
	private _Variables() {
	   	List<org.enhydra.shark.xpdl.elements.Package> packages= SharkFunctions.getPackageManager().getPackages();

	   	for(org.enhydra.shark.xpdl.elements.Package pack: packages) {
			
	   		WorkflowProcesses wps=pack.getWorkflowProcesses();
			
	   		ArrayList<WorkflowProcess> processesList= wps.toElements();
	   		
			for(WorkflowProcess w: processesList) {
				// When a process id repeats across packages, the definition from the last package
				// iterated wins.
				processes.put(w.getId(), new ProcessData(w));
			}
	   	}
	}

	/*
	 * Zwraca wszystkie IDs procesów dla podanej zmiennej
	 */
	public synchronized ArrayList<String> processIDs(String variableID)
	{
		ArrayList<String> processIDs = new ArrayList<String>();
		// Linear scan over all processes. The result order follows HashMap iteration, not
		// definition order.
		for(String key : processes.keySet())
		{
			if(processes.get(key).variables.get(variableID) != null)
			{
				processIDs.add(key);
			}
		}
		return processIDs;
	}
	
	public synchronized String tableName(String processID)
	{
		// An unknown process id returns null without touching the database.
		if(processes.get(processID) != null)
			return new DBManagement().GetProcessTypesTable(processID);
		else
			return null;
	}

	public synchronized boolean variableInProcess(
			String variableID, 
			String processID)
	{
		try{
			// An unknown processID makes processes.get return null. The resulting exception is
			// caught below and reported as false.
			if(processes.get(processID).variables.get(variableID) != null)
				return true;
			else
				return false;
		} catch(Exception e) {
			return false;
		}
	}

	public synchronized ArrayList<String> variableIDs(String processID)
	{
		ArrayList<String> variableIDs = new ArrayList<String>();
		// Expects a known processID. Unlike variableInProcess, nothing here catches the exception
		// an unknown id causes.
		for (String key : processes.get(processID).variables.keySet() ) {
			variableIDs.add(key);
		}
		// Sorted so callers get variable ids in alphabetical order.
		Collections.sort(variableIDs);
		return variableIDs;
	}
	
	public synchronized ArrayList<String> tableNames(String variableID)
	{
		ArrayList<String> processIDs = processIDs(variableID);
		ArrayList<String> tables = new ArrayList<String>(processIDs.size());
		// Table names line up index by index with processIDs(variableID).
		for(String p : processIDs) tables.add(tableName(p));
		
		return tables;
	}
}
