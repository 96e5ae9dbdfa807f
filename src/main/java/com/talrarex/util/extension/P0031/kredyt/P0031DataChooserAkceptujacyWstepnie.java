/*
 * Supplies data chooser rows from the "oldAssignmentWste" variable of a running process, one row
 * per distinct ';'-separated login. Each row holds the login under "akceptujacyWstepnie" and its
 * display name under "daneAkceptujacyWstepnie". Ids are taken first from the client ids and
 * otherwise from processId and activityId, the reverse of the order used by the holding chooser.
 * It opens its own Shark transaction, connects the execution administration with the scheduler
 * credentials, reads the process context and releases the transaction in finally. Failures are
 * logged, and the rows built so far are returned.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class P0031DataChooserAkceptujacyWstepnie implements DataChooser 
{
	// czysty log4j
	public static Logger log = Logger.getLogger(P0031DataChooserAkceptujacyWstepnie.class);
	
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		SharkTransaction sharkTransaction = null;
		
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			
			// pobranie parametrów z DataChooser'a
			String sProcessId = mCriteria.get("clientProcessId");
			String sActivityId = mCriteria.get("clientActivityId");
			
			if(Tools.isNullOrEmpty(sProcessId)) {
				sProcessId = mCriteria.get("processId");
			}
			
			if(Tools.isNullOrEmpty(sActivityId)) {
				sActivityId = mCriteria.get("activityId");
			}
			
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
        	
            // pobranie bieżącej czynności
            WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
			
            // pobranie kontekstu procesu
            Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
			
            String akceptujacyWstepnie = (String)activityContextMap.get("oldAssignmentWste");
            
            // Example: "a;b;a" yields rows for a and b in that order; a null variable throws, and
            // the result stays empty.
            String[] osoby = akceptujacyWstepnie.split(";");
            
            for(int i = 0; i < osoby.length; i++)
	        {
	        	Map<String, String> oneResult = new HashMap<String, String>();
	            oneResult.put("akceptujacyWstepnie", osoby[i]);
	            oneResult.put("daneAkceptujacyWstepnie", Tools.GetRealUserName(osoby[i]));
	            //dodaj osobę tylko wtedy, gdy nie występuje
	            if(results.indexOf(oneResult) < 0)
	            {
	            	results.add(oneResult);
	            }
	        }
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			if (sharkTransaction != null)
			{
				// The transaction is released even when connecting or reading the context failed.
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return 0;
	}

}
