/*
 * Supplies data chooser rows from the "oldAssignmentKonc" variable of a running process. Each
 * distinct ';'-separated login becomes a row, keyed "odbiorca", with its display name under
 * "daneAkceptujacyOstatecznie". The process and activity ids come only from processId and
 * activityId in the criteria, with no fallback to client ids. It opens its own Shark transaction,
 * connects the execution administration with the scheduler credentials, reads the context of the
 * activity's process and releases the transaction in finally. Failures are logged, and the rows
 * collected until then are returned.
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

public class P0031DataChooserAkceptujacyOstatecznie implements DataChooser 
{
	// czysty log4j
	public static Logger log = Logger.getLogger(P0031DataChooserAkceptujacyOstatecznie.class);
	
	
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
			String sProcessId = mCriteria.get("processId");
			// A missing processId or activityId is passed on as null to getActivity, and the
			// failure ends in the catch block with an empty result.
			String sActivityId = mCriteria.get("activityId");
			
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
        	
            // pobranie bieżącej czynności
            WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
			
            // pobranie kontekstu procesu
            Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
			
            String akceptujacyOstatecznie = (String)activityContextMap.get("oldAssignmentKonc");
            
            // A value ending in ';' yields no empty entry, since split drops trailing empty
            // strings; a null variable throws here and the result stays empty.
            String[] osoby = akceptujacyOstatecznie.split(";");
            
            for(int i = 0; i < osoby.length; i++)
	        {
	        	Map<String, String> oneResult = new HashMap<String, String>();
	            // The login goes under "odbiorca", unlike the other choosers, which key it by
	            // their own variable name.
	            oneResult.put("odbiorca", osoby[i]);
	            oneResult.put("daneAkceptujacyOstatecznie", Tools.GetRealUserName(osoby[i]));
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
