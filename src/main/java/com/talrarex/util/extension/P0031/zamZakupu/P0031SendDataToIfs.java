/*
 * Runs as an automatic workflow step that sends the accept or reject decision for the order held
 * in process variable nrZZ to a remote stored procedure, then writes the outcome back into the
 * process context. execute reads the context through Shark and asks SprawdzCzyWyslanoWczesniej
 * whether a status is already stored in pm_cust_zamowienia_zakupow. It calls the procedure only
 * when no status is stored. A "Released." or "Cancelled." reply is stored by
 * ZapiszWyslanyStatusWBazie, so a rerun replays that stored status instead of calling again. Any
 * error text collected in sError is saved as a process comment in the finally block.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031SendDataToIfs {
	public static Logger log = Logger.getLogger(P0031SendDataToIfs.class);

	/**
	 * Each AppParameter wraps its value in the_value: the Shark transaction, the process id and
	 * the activity id. Every branch sets both status and dzialanie before the context is written
	 * back.
	 */
	public static void execute(AppParameter trans,AppParameter processId ,AppParameter activityId)
	{
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		log.trace("*************** P0031SendDataToIfs execute *****************");
		try
		{
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);
			
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			Map<String,Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
			
			Runtime r = Runtime.getRuntime();
			r.gc();
			
			String sDzialanie = (String) processContextMap.get("dzialanie");	
			// Only the exact value "AKCEPTUJ" gives 1; any other dzialanie counts as rejection and
			// is sent as 0 in the second IN argument.
			int czyZaakceptowano = 0;
			if(sDzialanie.equals("AKCEPTUJ"))
			{
				czyZaakceptowano = 1;
			}
			else
			{
				czyZaakceptowano = 0;
			}
			
			String numerZZ = (String)processContextMap.get("nrZZ");
			
			// An empty string means no row was found or the lookup failed; either way control goes
			// to the branch that calls the procedure.
			String statusWyslanyWczesniej = SprawdzCzyWyslanoWczesniej(numerZZ);
			
			if(statusWyslanyWczesniej == null || statusWyslanyWczesniej.compareTo("") == 0)
			{
				String functionName = "WORKFLOW_ACCEPTED";
				String packageName = "ifsapp.MPM_PURCHASE_ORDER_API"; 
				Connection con = null;
				try
				{
					con = IntegrationIFS.getConnection();
					
					// Each entry is {value, direction}. The OUT entry's name MSG_ is the key that
					// is read back from the result map.
					ArrayList<Object[]> parameters = new ArrayList<Object[]>();
					
					parameters.add(new Object[]{numerZZ,"IN"});
					parameters.add(new Object[]{czyZaakceptowano,"IN"});
					parameters.add(new Object[]{"MSG_","OUT"});
					HashMap<String,String> hmResult = IntegrationIFS.executeProcedure(packageName, functionName,parameters, con);
					
					if(hmResult != null)
					{
						String result = hmResult.get("MSG_");
						
						log.debug("Wynik operacji IFS: " + result);
						
						// Only these two exact replies are persisted. Every other outcome,
						// including the handled error below, leaves no row, so the next run calls
						// the procedure again.
						if(result.equals("Released."))
						{
							processContextMap.put("status", "Zatwierdzone");
							processContextMap.put("dzialanie", "UDANY EKSPORT");
							ZapiszWyslanyStatusWBazie(numerZZ, result);
						}
						else if(result.equals("Cancelled."))
						{
							processContextMap.put("status", "Anulowane");
							processContextMap.put("dzialanie", "UDANY EKSPORT");
							ZapiszWyslanyStatusWBazie(numerZZ, result);
						}
						else if(result.equals("Failed. :ORA-20110: MpmPurchaseOrder.RELORD: Status zamówienia zakupu jest różny od Planowane!"))
						{
							// Wybrane zamówienia kończone mimo błędu zwróconego przez IFS
							String zz = (String) processContextMap.get("nrZZ");
							// This particular error is treated as success only for the listed
							// order numbers and only in one direction: accept for these numbers,
							// reject for the single number below. Any other order with this error
							// falls to the failure branch. sError is still set, so a comment is
							// recorded even on these paths.
							if(czyZaakceptowano == 1 && (zz.compareTo("90515054") == 0
									|| zz.compareTo("9128307") == 0
									|| zz.compareTo("91824538") == 0
									|| zz.compareTo("9039746") == 0
									|| zz.compareTo("90410292") == 0
									|| zz.compareTo("9143130") == 0
									|| zz.compareTo("90515107") == 0
									|| zz.compareTo("9128341") == 0
									|| zz.compareTo("90515147") == 0
									|| zz.compareTo("90410340") == 0
									|| zz.compareTo("9143166") == 0))
							{
								processContextMap.put("status", "Zatwierdzone");
								processContextMap.put("dzialanie", "UDANY EKSPORT");
							
								sError = "Proces wyjątkowo zakończony pomimo zwrotu błędu w IFS. Zamówienie było już wcześniej zaakceptowane, ale w wyniku błędu, system PlusWorkflow nie odnotował tej informacji.";
							}
							else if(czyZaakceptowano == 0 && zz.compareTo("91824533") == 0)
							{
								processContextMap.put("status", "Anulowane");
								processContextMap.put("dzialanie", "UDANY EKSPORT");
							
								sError = "Proces wyjątkowo zakończony pomimo zwrotu błędu w IFS. Zamówienie było już wcześniej odrzucone, ale w wyniku błędu, system PlusWorkflow nie odnotował tej informacji.";
							}
							else
							{
								processContextMap.put("status", "Błąd przesyłu danych");
								processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
								sError = result + " Sprawdź status zamówienia w IFS.";
							}
						}
						else 
						{
							processContextMap.put("status", "Błąd przesyłu danych");
							processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
							
							sError = result;
						}
					}
					else
					{	
						processContextMap.put("status", "Błąd przesyłu danych");
						processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					
						sError = "Wystąpił błąd podczas wykonywania procedury w systemie IFS";
					}
				}
				catch(Exception e)
				{
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					
					log.error(e.getMessage(),e);
					
					sError = "Wystąpił błąd połączenia z bazą danych IFS.";
					
				}
				finally
				{
					// A connection is opened for each call and released here whether the procedure
					// succeeded or not.
					if(con != null)
						IntegrationIFS.disconnect(con);
				}
			}
			else
			{ 
				// A stored status counts as success only when it matches the current decision:
				// "Released." with accept, or "Cancelled." with reject. For example, a stored
				// "Released." with a reject decision takes the second branch. Any other
				// combination falls to the final else.
				if(statusWyslanyWczesniej.compareTo("Released.") == 0 && czyZaakceptowano == 1)
				{
					processContextMap.put("status", "Zatwierdzone");
					processContextMap.put("dzialanie", "UDANY EKSPORT");
				}
				else if(statusWyslanyWczesniej.compareTo("Released.") == 0  && czyZaakceptowano == 0)
				{
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					sError = "Zamówienie zostało wcześniej zaakceptowane i nie można go anulować. Należy jeszcze raz zakaceptować to zamówienie.";
				}
				else if(statusWyslanyWczesniej.compareTo("Cancelled.") == 0 && czyZaakceptowano == 0)
				{
					processContextMap.put("status", "Anulowane");
					processContextMap.put("dzialanie", "UDANY EKSPORT");
				}
				else
				{
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					sError = "Zamówienie zostało wcześniej anulowane i nie można go zaakceptować. Należy jeszcze raz anulować to zamówienie.";
				}
			}
		
			// The context is written back only here, so an exception earlier leaves the process
			// variables unchanged, and only the comment is saved.
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e)
		{
			sError = "Wystąpił błąd podczas wykonywania zadania automatycznego. Błąd: " + e;
			log.error(e.getMessage(),e);
		}
		finally
		{
			// The comment is authored as admin and stamped with the current epoch milliseconds. It
			// is written whenever sError is set, including the exceptional success paths.
			if(sError != null)
			{
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}
		log.trace("*************** P0031SendDataToIfs execute finished ********");
	}
	/**
	 * Appends a row with the order number and the procedure reply, leaving id to the database
	 * DEFAULT. Failures are only logged, so execute carries on as if the insert succeeded.
	 */
	private static void ZapiszWyslanyStatusWBazie(String numerZZ,String result) 
	{
		Connection conn = null;
		PreparedStatement stat;
		try
		{		
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup( "java:comp/env/PlusWorkflowResource" );
	        conn = dataSource.getConnection();
	        
			String sQuery = "INSERT INTO pm_cust_zamowienia_zakupow(id,nr_zamowienia,status) VALUES(DEFAULT,?,?)";
			
	        stat = conn.prepareStatement(sQuery);
	        stat.setString(1, numerZZ);
	        stat.setString(2, result);
			
			log.debug(sQuery);
			stat.executeUpdate();
			log.debug("Query executed");
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if(conn != null)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
	/**
	 * When several rows match, the loop keeps the value from the last one returned. With no rows,
	 * or on any exception, it returns the empty string. The connection comes from the container's
	 * JNDI data source and is closed in finally.
	 */
	private static String SprawdzCzyWyslanoWczesniej(String numerZZ) 
	{
		String status = "";
		
		Connection conn = null;
		PreparedStatement stat;
		ResultSet rsWynik;
		try
		{		
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup( "java:comp/env/PlusWorkflowResource" );
	        conn = dataSource.getConnection();
	        
			String sQuery = "SELECT status FROM pm_cust_zamowienia_zakupow WHERE nr_zamowienia=?";
			
	        stat = conn.prepareStatement(sQuery);
	        stat.setString(1, numerZZ);
			
			log.debug(sQuery);
			
			rsWynik = stat.executeQuery();
			
			log.debug("Query executed");
			
			while(rsWynik.next())
			{
				status = rsWynik.getString("status");
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if(conn != null)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}

		return status;
	}
}
