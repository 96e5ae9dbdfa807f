/*
 * Supplies the options for choosing who an approval is forwarded to. It opens a Shark transaction
 * and connects with the scheduler credentials from the Shark properties. It then reads the process
 * context of the activity named by the "processId" and "activityId" criteria. The list starts with
 * a "*" row, followed by one row per login of the current step with its display name. Errors are
 * logged and the rows built so far are returned; the transaction is cleared in every case.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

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

public class P0031DataChooserPrzekazDo implements DataChooser
{
  public static Logger log = Logger.getLogger(P0031DataChooserPrzekazDo.class);
  
  @Override
  public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
  {
    List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    SharkTransaction sharkTransaction = null;
    
    try
    {
      // The transaction is created inside the try so the finally block can clear it if any later
      // call fails.
      sharkTransaction = Shark.getInstance().createTransaction();
      
      String sOdbiorca = mCriteria.get("odbiorca");
      
      String sProcessId = mCriteria.get("processId");
      String sActivityId = mCriteria.get("activityId");
      
      // Property values may be wrapped in double quotes, which are stripped before connecting.
      String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
      String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
      
      ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
      ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
      
      WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
      Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
      
      HashMap<String, String> oneResult = new HashMap<String, String>();
      // The "*" row comes first; P0031ChooseAcceptingPerson treats "*" as keeping the previous
      // approver.
      oneResult.put("odbiorca", "*");
      oneResult.put("daneOdbiorcy", "*");
      results.add(oneResult);
      
      String osobyAkceptujace = (String)activityContextMap.get("osobaAkceptujacaOld");
      // osobaAkceptujacaOld holds one step's logins joined by ";", as built by
      // P0031GetAcceptancePath and assigned by P0031ChooseAcceptingPerson.
      String[] osoby = osobyAkceptujace.split(";");
      for(int i=0; i<osoby.length; i++) {
    	  HashMap<String, String> oneResult1 = new HashMap<String, String>();
    	  oneResult1.put("odbiorca", osoby[i]);
    	  oneResult1.put("daneOdbiorcy", Tools.GetRealUserName(osoby[i]));
    	  // indexOf compares maps by content, so a login repeated in the step with the same
    	  // display name is listed once.
    	  if(results.indexOf(oneResult1) < 0) {
    		  results.add(oneResult1);
    	  }
      }
    }
    catch (Exception e)
    {
    	// The exception is logged rather than rethrown, so the caller gets whatever rows were
    	// added before the failure.
    	log.error(e.getMessage(), e);
    }
    finally
    {
      if (sharkTransaction != null) SharkFunctions.ClearSharkTransaction(sharkTransaction);
    }
        
    return results;
  }
  
  @Override
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
  {
    return 0;
  }
}
