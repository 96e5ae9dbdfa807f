/*
 * Registers a box number for a range of document barcodes inside a workflow tool-agent call.
 * execute reads the barcode range, box number and document type from the calling process's
 * variables. It then queries that type's index table to collect the matching process ids and the
 * activities in two given states. It writes the box number into that table, into the variables of
 * each collected activity and its process, and into the archive documents through
 * UpdateDocumentInArchive. The three document-type strings select the table, the columns and the
 * archive class at every step. A database failure sets "dzialanie" to "error", and any failure
 * saves a message as a comment on the calling activity.
 */
package com.talrarex.util.extension.P0031.archRejPudel;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

public class P0031BoxRegistration
{
	public static Logger log = Logger.getLogger(P0031BoxRegistration.class);
	
	/**
	 * Tool-agent entry point. The three AppParameter values carry the Shark transaction, the
	 * process id and the activity id, and every later Shark call runs in that transaction. Nothing
	 * is returned: the outcome goes to the process variables and, on failure, to a comment.
	 */
	public static void execute(
			AppParameter trans, AppParameter processId, AppParameter activityId
	)
	{
		log.trace("*************** P0031BoxRegistration execute *****************");
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		String sError = null;
		
		try
		{
			// Quote characters are stripped from the configured credentials. If a property is
			// missing, getProperty returns null and the resulting NullPointerException goes to the
			// outer catch.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);
			
			WfProcess wfProcess = ea.getProcess(t, sProcessId);
			Map<String, Object> processContextMap;
			
			// pobranie wartosci zmiennych procesowych
			processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
			
			// zwolnienie niepotrzebnie zajetej pamieci
			Runtime r = Runtime.getRuntime();
			r.gc();  
			
			// These four variables drive the whole method. If rodzaj_dokumentow is null, the
			// equals calls below throw a NullPointerException, which the inner SQLException
			// handlers do not catch, so the outer catch records it.
			String barStart = (String)processContextMap.get("poczatkowy_nr_barcode");
			String barFinish = (String)processContextMap.get("koncowy_nr_barcode");
			String numerPudla = (String)processContextMap.get("nr_pudelka");
			String typDokumentu = (String)processContextMap.get("rodzaj_dokumentow");
			
			processContextMap.put("dzialanie", "ok");
			
			// listaProcesow holds quoted, comma-separated process ids for an SQL IN list. The
			// other two lists hold unquoted ids kept in step, so position i in each names one
			// activity and its process.
			String listaProcesow = "";
			String listaOtwartychProcesow = "";
			String listaOtwartychZadan = "";
			
			/*********************************************************************/
			/*                Wyszukanie procesów do modyfikacji                 */
			/*********************************************************************/
			Connection conn = null; 
			
			try
			{
				InitialContext initialContext = new InitialContext();
				DataSource dataSource = (DataSource) initialContext.lookup(
						"java:comp/env/PlusWorkflowResource");
				conn = dataSource.getConnection();
				
				String sQuery = null;
				// wartosci parametrow zapytania, w kolejnosci znakow '?'
				String[] params = new String[0];
				
				
				// Each type reads its own index table. Barcodes are cast to bigint so the range
				// test is numeric: "0010" through "25" covers 10 to 25.
				if(typDokumentu.equals("Faktury"))
				{
					sQuery = ""
						+"SELECT DISTINCT kodkreskowy as barcode, processes.state as processstate, pm_idx_zlom_fak.processid as processid, activities.id as activityid, activities.state as activitystate"
						+" FROM pm_idx_zlom_fak"
						+" LEFT JOIN processes ON pm_idx_zlom_fak.processid = processes.id"
						+" LEFT JOIN activities ON processes.id = activities.processid"
						+" WHERE kodkreskowy!=''"
						+" AND CAST(kodkreskowy as bigint) between CAST(? as bigint) and CAST(? as bigint)"
						+" ORDER BY kodkreskowy";
					params = new String[] { barStart, barFinish };
				}
				else if(typDokumentu.equals("Korespondencja wychodząca"))
				{
					// Outgoing-mail ids carry a two-character prefix. A row must start with
					// barStart's first two characters, and only the part from the third character
					// on is compared numerically, so "AB0010" to "AB0025" keeps AB ids whose
					// numeric tail is 10 to 25.
					sQuery = ""
						+"SELECT DISTINCT id_poczty as barcode, processes.state as processstate, pm_idx_poczta_wy.processid as processid, activities.id as activityid, activities.state as activitystate"
						+" FROM pm_idx_poczta_wy"
						+" LEFT JOIN processes ON pm_idx_poczta_wy.processid = processes.id"
						+" LEFT JOIN activities ON processes.id = activities.processid"
						+" WHERE id_poczty!=''"
						+" AND id_poczty like SUBSTRING(?,1,2) || '%'"
						+" AND CAST(SUBSTRING(id_poczty,3) as bigint) between CAST(SUBSTRING(?,3) as bigint) and CAST(SUBSTRING(?,3) as bigint)"
						+" ORDER BY id_poczty";
					// barStart is bound twice, once for the prefix and once for the lower bound,
					// matching the order of the three placeholders.
					params = new String[] { barStart, barStart, barFinish };
				}
				else if(typDokumentu.equals("Korespondencja przychodząca"))
				{
					// Incoming mail is further limited to rows with podlegaArchiwizacji='Tak', the
					// same restriction the archive search below applies.
					sQuery = ""
						+"SELECT DISTINCT idpoczty as barcode, processes.state as processstate, pm_idx_poczta_wch.processid as processid, activities.id as activityid, activities.state as activitystate"
						+" FROM pm_idx_poczta_wch"
						+" LEFT JOIN processes ON pm_idx_poczta_wch.processid = processes.id"
						+" LEFT JOIN activities ON processes.id = activities.processid"
						+" WHERE idpoczty!=''"
						+" AND podlegaArchiwizacji='Tak'"
						+" AND CAST(idpoczty as bigint) between CAST(? as bigint) and CAST(? as bigint)"
						+" ORDER BY idpoczty";
					params = new String[] { barStart, barFinish };
				}
				
				log.debug("Query: "+sQuery);
				PreparedStatement stat = conn.prepareStatement(sQuery);
				for(int p = 0; p < params.length; p++)
				{
					// JDBC placeholders are numbered from 1, hence p + 1.
					stat.setString(p + 1, params[p]);
				}
				ResultSet rsWynik = stat.executeQuery();
				log.debug("Query executed.");
				String lastProcess = "";
				
				while(rsWynik.next())
				{
					// tworzenie stringa listy procesow do zmiany w indeksach
					String thisProcess = rsWynik.getString("processid");
					// A process id is added only when it differs from the previous row's, so
					// duplicates are dropped only when they come on consecutive rows.
					if(thisProcess.equals(lastProcess))
					{
						// procesy sa posortowane, wiec duplikaty poprostu sa dopisane do siebie
					}
					else // nowy proces 
					{
						if(!listaProcesow.equals(""))
						{
							listaProcesow = listaProcesow + ", ";
						}
						// Ids are single-quoted for the IN list, giving for example 'p1', 'p2'.
						listaProcesow = listaProcesow + "'"+thisProcess+"'";
					}
					
					// sprawdzenie statusu zadania (czy jest otwarte)
					String status = rsWynik.getString("activitystate");
					// Activities in either of these two state values are recorded together with
					// their process id. The separator is added to both lists at once to keep them
					// aligned.
					if(status.equals("1000001") || status.equals("1000003"))
					{
						if(!listaOtwartychZadan.equals(""))
						{
							listaOtwartychZadan = listaOtwartychZadan + ",";
							listaOtwartychProcesow = listaOtwartychProcesow + ",";
						}
						listaOtwartychZadan = listaOtwartychZadan + rsWynik.getString("activityid");
						listaOtwartychProcesow = listaOtwartychProcesow + rsWynik.getString("processid");
					}
					
					lastProcess = thisProcess;
				}
				log.debug("Lista procesów: "+listaProcesow);
				log.debug("Lista procesów otwartych: "+listaOtwartychProcesow);
				log.debug("Lista zadan otwartych: "+listaOtwartychZadan);
			}
			catch(SQLException e)
			{
				log.error(e.getMessage(), e);
				sError = "Błąd dostępu do bazy danych. Wyszukanie procesów nie było możliwe. Spróbuj ponownie.";
				processContextMap.put("dzialanie", "error");
			}
			finally
			{
				if (conn != null) 
				{
					try 
					{
						conn.close();
					} 
					catch (Exception e) 
					{
						log.error(e.getMessage(), e);
					}
				}
			}
				
			
			/*********************************************************************/
			/*                Wstawienie do bazy numeru pudelka                  */
			/*********************************************************************/
			try
			{
				// A new connection is taken because the first one was closed in the finally block
				// above. This block runs even if the search failed, using whatever list was built.
				InitialContext initialContext = new InitialContext();
				DataSource dataSource = (DataSource) initialContext.lookup(
						"java:comp/env/PlusWorkflowResource");
				conn = dataSource.getConnection();
				
				
				String sUpdate = null;
				
				if(typDokumentu.equals("Faktury"))
				{
					sUpdate = "UPDATE pm_idx_zlom_fak SET pudlo=? WHERE processid IN ("+listaProcesow+")";
				}
				else if(typDokumentu.equals("Korespondencja wychodząca"))
				{
					sUpdate = "UPDATE pm_idx_poczta_wy SET pudlo=? WHERE processid IN ("+listaProcesow+")";
				}
				else if(typDokumentu.equals("Korespondencja przychodząca"))
				{
					sUpdate = "UPDATE pm_idx_poczta_wch SET pudlo=? WHERE processid IN ("+listaProcesow+")";
				}
				log.debug("Query: "+sUpdate);
				// With no processes the IN list would be empty, so the update is skipped.
				if(!listaProcesow.equals(""))
				{
					PreparedStatement stat = conn.prepareStatement(sUpdate);
					stat.setString(1, numerPudla);
					stat.executeUpdate();
					log.debug("Query executed.");
				}
			}
			catch(SQLException e)
			{
				log.error(e.getMessage(), e);
				sError = "Błąd dostępu do bazy danych. Uzupełnienie indeksów w bazie nie było możliwe. Spróbuj ponownie.";
				processContextMap.put("dzialanie", "error");
			}
			finally
			{
				if (conn != null) 
				{
					try 
					{
						conn.close();
					} 
					catch (Exception e) 
					{
						log.error(e.getMessage(), e);
					}
				}
			}
			
			/*********************************************************************/
			/*                Uzupełnienia zmiennych dla otwartych zadań         */
			/*********************************************************************/
			if(!listaOtwartychZadan.equals(""))
			{
				// Both lists were built in step, so processTemp[i] is the process of
				// activityTemp[i].
				String[] activityTemp = listaOtwartychZadan.split(",");
				String[] processTemp = listaOtwartychProcesow.split(",");
				for(int i=0; i<activityTemp.length; i++)
				{
					WfActivity currentActivity = ea.getActivity(t, processTemp[i], activityTemp[i]);
					Map<String, Object> currentActivityContextMap = currentActivity.process_context(t);
					
					// The process is fetched by id through SharkFunctions.GetWfProcess. All three
					// branches below write the same key, so a type outside the three leaves both
					// maps unchanged.
					WfProcess curentProcess = SharkFunctions.GetWfProcess(t, ea, processTemp[i]);
					Map<String, String> currentProcessContextMap = curentProcess.process_context();
					
					// update pudla w zmiennych zadania i procesu
					if(typDokumentu.equals("Faktury"))
					{
						currentActivityContextMap.put("pudlo", numerPudla);
						currentProcessContextMap.put("pudlo", numerPudla);
					}
					else if(typDokumentu.equals("Korespondencja wychodząca"))
					{
						currentActivityContextMap.put("pudlo", numerPudla);
						currentProcessContextMap.put("pudlo", numerPudla);
					}
					else if(typDokumentu.equals("Korespondencja przychodząca"))
					{
						currentActivityContextMap.put("pudlo", numerPudla);
						currentProcessContextMap.put("pudlo", numerPudla);
					}
					
					// Both maps are written back in the caller's transaction, so the box number
					// reaches both the activity and the process variables.
					currentActivity.set_process_context(t, currentActivityContextMap);
					curentProcess.set_process_context(t, currentProcessContextMap);
				}
			}
			
			/*********************************************************************/
			/*                Modyfikacja dokumentów w archiwum                  */
			/*********************************************************************/
			
			if(typDokumentu.equals("Faktury"))
			{
				// Each type passes its archive class and the index that holds the barcode. In all
				// three branches the box value goes into the "Pudło" index.
				UpdateDocumentInArchive(typDokumentu, "Kod kreskowy", "Faktury zakupu", barStart, barFinish, "Pudło", numerPudla);
			}
			else if(typDokumentu.equals("Korespondencja wychodząca"))
			{
				UpdateDocumentInArchive(typDokumentu, "Id poczty", "Korespondencja wychodząca", barStart, barFinish, "Pudło", numerPudla);
			}
			else if(typDokumentu.equals("Korespondencja przychodząca"))
			{
				UpdateDocumentInArchive(typDokumentu, "Id poczty", "Korespondencja przychodząca", barStart, barFinish, "Pudło", numerPudla);
			}
			
			// UpdateDocumentInArchive catches its own exceptions, so only the two SQL blocks can
			// leave sError set. In that case "dzialanie" stays "error".
			if(sError == null)
			{
				processContextMap.put("dzialanie", "ok");
			}
			// The process variables are saved only when no exception has reached the outer catch.
			wfProcess.set_process_context(t, processContextMap);

			
		}
		catch(Exception e)
		{
			// Any other failure, such as a missing variable or a failing Shark call, becomes a
			// message that includes the exception text. The process variables are then not saved.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
            log.error(e.getMessage(), e);
		}
		finally
		{
			// Whichever step set sError, the message is stored as a comment on the calling process
			// and activity, authored as "admin" and stamped with the current time in milliseconds.
			if (sError != null)
	        {
				DBManagement dbm = new DBManagement();
	            Date dDate = new Date();
	            
	            Long lTime  = dDate.getTime();
		        CommentsTable ctComment= new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
		        
		        dbm.addComments(ctComment);
	        }
		}
		log.trace("*************** P0031BoxRegistration execute finished ********");
	}
	
	/**
	 * Sets the box index on each archive document of class docClassName whose search index matches
	 * a barcode in the range. Any exception, such as an unknown class or an unparsable barcode, is
	 * logged and swallowed, so the caller never sees a failure from here.
	 */
	private static void UpdateDocumentInArchive(String rodzajDokumentow, String indexName, String docClassName, 
			String barcodeStart, String barcodeFinish, 	String archiveIndexName, String box)
	{
		log.trace("*************** P0031BoxRegistration.UpdateDocumentInArchive ********");
		try
		{
			DBManagement dbm = new DBManagement();
			DocClassTable docClassTab = dbm.getDocClassByName(docClassName);
			String sDocClassId = docClassTab.getId().toString();
			
			log.debug("Id klasy dokumentu: "+sDocClassId);
			
			IndexTable searchIndex = dbm.getIndexByNameInDocClass(sDocClassId, indexName);
			
			
			long barStart = 0;
			long barFinish = 0;
			
			String prefix = "";
			
			// Invoices and incoming mail use the barcodes as plain numbers. A non-numeric value
			// throws NumberFormatException, which the catch below logs.
			if(rodzajDokumentow.equals("Faktury"))
			{
				barStart = Long.valueOf(barcodeStart);
				barFinish = Long.valueOf(barcodeFinish);
			}
			else if(rodzajDokumentow.equals("Korespondencja wychodząca"))
			{
				// Only barcodeStart supplies the prefix, and numbers take the ten digits of the
				// stored ids. "AB0010" gives prefix "AB" and start 10, so the first search is for
				// "AB0000000010".
				prefix = barcodeStart.substring(0, 2);
				barStart = Long.valueOf(barcodeStart.substring(2));
				barFinish = Long.valueOf(barcodeFinish.substring(2));
			}
			else if(rodzajDokumentow.equals("Korespondencja przychodząca"))
			{
				barStart = Long.valueOf(barcodeStart);
				barFinish = Long.valueOf(barcodeFinish);
			}
	
			// dla kazdego barcodu szukamy dokumentu
			if(searchIndex != null)
			{
				// The range is inclusive and each number costs one search: 10 to 25 runs 16
				// searches.
				for(long i = barStart; i<= barFinish; i++)
				{
					// Without a prefix the number is written without leading zeros, so 10 searches
					// for "10".
					String barcode = prefix.isEmpty() ? String.valueOf(i) : prefix + String.format("%010d", i);
					HashMap<IndexTable, String> hmSearchIndecies = new HashMap<IndexTable, String>();
					hmSearchIndecies.put(searchIndex, barcode);
					
					// Incoming mail adds a second criterion so that only documents marked "Tak"
					// for archiving match, in line with the SQL search.
					if(rodzajDokumentow.equals("Korespondencja przychodząca"))
					{
						// dla korespondencji przychodzacej trzeba dodatkowo sprawdzic, czy podlega archiwizacji
						IndexTable searchIndex2 = dbm.getIndexByNameInDocClass(sDocClassId, "Podlega archiwizacji");
						hmSearchIndecies.put(searchIndex2, "Tak");
						log.debug("searching DocClasses for: " + searchIndex2.getIndexName() + "="+"Tak");
					}
					
					log.debug("searching DocClasses for: " + searchIndex.getIndexName() + "="+barcode);
			
					ArrayList alDocuments = DBManagement.SearchDocClass(hmSearchIndecies, sDocClassId, "", "", "", 0, 0, 0, 0, 0L);
					log.debug("Result:"+alDocuments.size());
					
					for (int p = 0; p < alDocuments.size(); p++)
					{
						DocumentData searchedDocument = (DocumentData)alDocuments.get(p);		
						HashMap<String, Object> hmIndecies = new HashMap<String, Object>();
						
						// The box index is resolved for each document within the same class. Its
						// id, as a string, is the key UpdateIndeciesToDB receives along with the
						// class id and document id.
						IndexTable idx = dbm.getIndexByNameInDocClass(sDocClassId, archiveIndexName);
						
						String indexId = String.valueOf(idx.getId());
						hmIndecies.put(indexId, box);
						
						DBManagement.UpdateIndeciesToDB(hmIndecies, sDocClassId, String.valueOf(searchedDocument.getLDocumentId()));
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Error in Update Document:"+e.getMessage() ,e);
		}
		log.trace("*************** P0031BoxRegistration.UpdateDocumentInArchive finished ********");
		
	}
}
