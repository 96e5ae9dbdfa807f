/*
 * Supplies the choices for a form data chooser: the people listed in the "oldAssignmentHold"
 * variable of a running process, each with a display name. It takes the process and activity ids
 * from the criteria, using the client ids when those are null or empty. It then connects the Shark
 * execution administration with the scheduler credentials in a transaction of its own and reads
 * the process context of the activity. Each ';'-separated entry becomes one row. Any failure is
 * logged, and the rows collected up to that point, usually none, are returned.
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

public class P0031DataChooserAkceptujacyHolding implements DataChooser 
{
	// czysty log4j
	public static Logger log = Logger.getLogger(P0031DataChooserAkceptujacyHolding.class);
	
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		SharkTransaction sharkTransaction = null;
		
		try
		{
			// The transaction is created here and released in the finally block, even when
			// connecting or reading fails.
			sharkTransaction = Shark.getInstance().createTransaction();
			
			// pobranie parametrów z DataChooser'a
			String sProcessId = mCriteria.get("processId");
			String sActivityId = mCriteria.get("activityId");
			
			// jeśli nie ma process_id lub activity_id w DataChooser'ze, to użyj identyfikatorów klienta
			if(Tools.isNullOrEmpty(sProcessId)) {
				// Here processId and activityId take precedence; each client id is used only when
				// its counterpart is null or empty.
				sProcessId = mCriteria.get("clientProcessId");
			}
			if(Tools.isNullOrEmpty(sActivityId)) {
				sActivityId = mCriteria.get("clientActivityId");
			}
			
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
        	
            // pobranie bieżącej czynności
            WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
			
            // pobranie kontekstu procesu
            Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
			
            String akceptujacyHolding = (String)activityContextMap.get("oldAssignmentHold");
          
            // Each entry is a login. Example: "a;b;a" gives two rows, for a and b, in first-seen
            // order; a trailing ';' adds no empty entry, since split drops trailing empty strings.
            String[] osoby = akceptujacyHolding.split(";");
            
            for(int i = 0; i < osoby.length; i++)
	        {
	        	Map<String, String> oneResult = new HashMap<String, String>();
	            oneResult.put("akceptujacyHolding", osoby[i]);
	            oneResult.put("daneAkceptujacyHolding", Tools.GetRealUserName(osoby[i]));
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
