/*
 * Spring controller under /custom/servlet whose endpoints return plain strings as response bodies.
 * CheckUploadDocument checks the file versions listed in a process's DocIds variable and answers
 * "blad" when any of them is still in STATE_EDIT. createProcessFromXml parses order data from XML
 * and derives combined supplier, item and quantity fields. It then resolves the approver and buyer
 * logins against the workflow user store and passes the map to createProcess. createProcess turns
 * the map into process variables and starts a process through ProcessService as the admin user.
 */
package com.valdador.pwfl.servlet.extension;

import com.talrarex.Integrations.SharkClientFunctions;
import com.talrarex.util.extension.P0013Xml.XmlFunctions;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/servlet")
public class ServletController {

    public static Logger log = Logger.getLogger(ServletController.class);

    @RequestMapping(value = "CheckUploadDocument")
    @ResponseBody
    public String CheckUploadDocument(@RequestParam String activityId, @RequestParam String processId) {
        // Default answer; it changes to "blad" only for an edited file or an error.
        String akcja = "akceptacja";        
        log.debug("CheckUploadDocument" + " processid = " + processId + " activityid = " + activityId);

        try {
            Map<String, String> processvariable = SharkClientFunctions.getProcessVariable(processId);

            
            // DocIds is a comma-separated list of file version ids, so "12,15" gives two lookups;
            // a missing variable, or an empty or non-numeric entry, throws and yields "blad".
            String docIds = processvariable.get("DocIds");
            String[] docidstab = docIds.split(",");
            String state;
            
            for (String docId : docidstab) {
                
                FileService fs = ServiceFactory.getFileService();

                WfFileVersion fv = fs.getFileVersion(Long.valueOf(docId));
                state = fv.getState();
                
                // A compareTo result of zero is plain string equality here; any single edited file
                // decides the answer.
                if (state.compareTo("STATE_EDIT") == 0) {                    
                    akcja = "blad";
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            akcja = "blad";
        } catch (Throwable e) {
            // other errors return the result gathered so far
        }
        

        return akcja;
    }

	
	@RequestMapping(value = "createProcessFromXml")
	@ResponseBody
	public String createProcessFromXml(@RequestParam String xmlData, @RequestParam String processId) {
		HashMap<String, String> hmIndecies = null;
		UserGroupAdministration uga = null;
		
		try {
			// parseXmlResponse gives a flat map of field names to strings. Each derived field
			// below is added to this same map, so the process receives both the raw entries and
			// the derived ones.
			hmIndecies = XmlFunctions.parseXmlResponse(xmlData);
			uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			
			// uzupełnienie zmiennych
			
			String dostawca = hmIndecies.get("supplier_id") + "/"	+ hmIndecies.get("supplier_name");
			// Supplier is stored as id/name; for example, supplier_id 77 and supplier_name ACME
			// give "77/ACME", and a missing part becomes the text null.
			hmIndecies.put("dostawca", dostawca);
			
			// buyer_index and item_name are parallel ;-separated lists; the buyer list sets the
			// count, and each buyer is paired with the item at the same position.
			String[] zamawiajacyIdTab = hmIndecies.get("buyer_index").split(";");
			String[] nazwapozTab = hmIndecies.get("item_name").split(";");
			
			StringBuilder towar = new StringBuilder();
			
			for (int i = 0; i < zamawiajacyIdTab.length; i++) {
				String nazwapoz = null;
				
				// A shorter item list is padded with empty names; for example, buyer_index "A;B"
				// and item_name "X" give "A/X;B/".
				try {
					nazwapoz = nazwapozTab[i];
				} catch (ArrayIndexOutOfBoundsException e) {
					nazwapoz = "";
				}
				
				// The separator goes before each entry after the first; once one entry is written
				// the builder holds at least a slash, so it is never blank again.
				if (!StringUtils.isBlank(towar.toString())) {
					towar.append(";");
				}
				towar.append(zamawiajacyIdTab[i]);
				towar.append("/");
				towar.append(nazwapoz);
			}			
			
			// Quantities pair with units in the same way: qty "5;3" and um "kg;szt" give "5 kg;3
			// szt", and a missing unit leaves a trailing space.
			String[] iloscTab = hmIndecies.get("qty").split(";");
			String[] jednTab = hmIndecies.get("um").split(";");
			
			StringBuilder ilosc = new StringBuilder();
			
			for (int i = 0; i < iloscTab.length; i++) {
				String jedn = null;
				
				try {
					jedn = jednTab[i];
				} catch (ArrayIndexOutOfBoundsException e) {
					jedn = "";
				}
				
				if (!StringUtils.isBlank(ilosc.toString())) {
					ilosc.append(";");
				}
				ilosc.append(iloscTab[i]);
				ilosc.append(" "); // uzupełnic ilość z jednostką
				ilosc.append(jedn);
			}
			
			hmIndecies.put("towar", towar.toString());
			hmIndecies.put("ilosc", ilosc.toString());
			
			// Approver and buyer logins are checked as given, then in domain-prefixed form, and
			// fall back to admin when neither exists.
			String akceptujacy = hmIndecies.get("req_appr_code1");
			String zamawiajacy = hmIndecies.get("buyer_login");
			
			log.debug("Sprawdzenie osob akceptujacych i zamawijacych.");
			
			try{
				if (!uga.doesUserExist(akceptujacy)) {
				     if (uga.doesUserExist("plant.company.example/"+akceptujacy)) {
					     akceptujacy = "plant.company.example/"+akceptujacy;
					 } else {
						 akceptujacy = "admin";
					 }
				}
				
				if (!uga.doesUserExist(zamawiajacy)) {
			   	     if (uga.doesUserExist("plant.company.example/"+zamawiajacy)) {
					     zamawiajacy=  "plant.company.example/"+zamawiajacy;
				     } else {
			   	         zamawiajacy = "admin";
			         }
				}
			} catch(Exception e){
				// A lookup failure is only logged: the logins keep whatever value they had
				// reached, and process creation still goes ahead.
				log.error(e.getMessage(),e);
			}
			
			// The resolved logins overwrite the raw ones, so the process gets the accounts chosen
			// above.
			hmIndecies.put("req_appr_code1", akceptujacy);
			hmIndecies.put("buyer_login",  zamawiajacy);
			
			
            // Starts process definition proczap; any exception here or earlier returns the error
            // text instead of the success text.
            createProcess("admin", "FarmFrites", "proczap", hmIndecies);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "Błąd przy towrzeniu procesu";
		}
		
		return "Utworzono proces";
	}
	
	/**
	 * Builds a ProcessBuilderDefinition for the given package and definition, converts each map
	 * entry into a process variable and creates the process through ProcessService; errors are
	 * logged and rethrown.
	 */
	public static void createProcess(String sUserName, String sPackageId, String sProcessDefId,HashMap<String, String> hmIndecies) throws Exception {

        Iterator iterator = null;
        String sVariableValue = "";
        String sVariableName = "";
        Object c = null;
        Map<String, Object> hmIndeciesToMap = new HashMap<String, Object>();


        ProcessBuilderDefinition pbd = new ProcessBuilderDefinition();
        // The creator is always admin, with the password read from the engine's
        // DEFAULT_ADMINISTRATOR_PASSWORD property.
        pbd.setCreator("admin");
        pbd.setCreatorPassword(Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"));
        pbd.setPackageId(sPackageId);
        pbd.setProcessDefId(sProcessDefId);

        log.debug("Creating process......" + sPackageId + " " + sProcessDefId);

        try {

            log.debug("Creating process  ... " + sPackageId + " " + sProcessDefId);

            iterator = hmIndecies.keySet().iterator();
            log.debug("Uzupełnienie danych dla procesu :" + sProcessDefId + " ......");
            while (iterator.hasNext()) {

                sVariableName = (String) iterator.next();
                sVariableValue = hmIndecies.get(sVariableName);

                log.debug("Odczyt zmiennej dla procesu :" + sProcessDefId + "| sVariableName:" + sVariableName + " sVariableValue:" + sVariableValue);

                // The conversion is chosen by the runtime type of the stored value; a value of any
                // type not listed below is passed on as its string.
                c = (Object) hmIndecies.get(sVariableName);
                if (c instanceof Double) {
                    try {
                        System.out.println("double1:" + sVariableValue);
                        // Numbers are normalised before parsing: backslashes and spaces are
                        // dropped and commas become dots, so "1 234,5" becomes 1234.5; a value
                        // that cannot be parsed becomes 0.
                        sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                        sVariableValue = sVariableValue.replaceAll("[,]", ".");
                        sVariableValue = sVariableValue.replaceAll("[ ]", "");
                        System.out.println("double2:" + sVariableValue);
                        Double d = new Double(sVariableValue);
                        System.out.println("double:" + d);
                        if (d == null) {
                            d = new Double(0);
                        }
                        c = d;

                    } catch (Exception e) {
                        System.out.println("catch");
                        c = Double.valueOf("0");
                        log.error(e.getMessage(), e);
                    }
                } else if (c instanceof Float) {
                    System.out.println("float");

                    c = Float.valueOf(sVariableValue);
                } else if (c instanceof Long) {
                    System.out.println("Long");
                    c = new Long(sVariableValue);
                } else if (c instanceof Boolean) {
                    System.out.println("bool");
                    if (sVariableValue == null) {
                        sVariableValue = "NIE";
                    }
                    // Only TAK or on, in any letter case, count as true; a null value is treated
                    // as NIE and so becomes false.
                    if ((sVariableValue.compareToIgnoreCase("TAK") == 0)
                            || (sVariableValue.compareToIgnoreCase("on") == 0)) {
                        c = Boolean.valueOf(true);
                    } else {
                        c = Boolean.valueOf(false);
                    }

                } else if (c instanceof java.util.Date) {
                    System.out.println("Date");
                    try {
                        // Null or empty dates, and ones Date.parse rejects, become the epoch,
                        // Date(0).
                        if ((sVariableValue == null) || (sVariableValue.compareToIgnoreCase("") == 0)) {
                            Date dt = new Date(0);
                            c = dt;
                        } else {
                            Date dt = new Date(Date.parse(sVariableValue));
                            c = dt;
                        }

                    } catch (Exception e) {
                        Date dt = new Date(0);
                        c = dt;

                        log.debug("ERROR:" + e.getMessage());
                    }
                } else {
                    System.out.println("string");
                    c = sVariableValue;
                }
                log.debug("Ustawienie contextu dla procesu :");
                try {
                    // Each converted value keeps its original name, so the variable map has the
                    // same keys as the input.
                    hmIndeciesToMap.put(sVariableName, c);
                } catch (Exception e) {
                    log.debug("ERROR:" + e.getMessage());
                }
                log.debug("Ustawienie contextu dla procesu :  OK");
            }
            // Variables are set only after the whole map is converted; ProcessService then creates
            // the process from the definition.
            pbd.setVariables(hmIndeciesToMap);
            ProcessService ps = ServiceFactory.getProcessService();

            ps.createProcess(pbd);
        } catch (Exception e) {
            // The failure is logged here and rethrown so that createProcessFromXml can report it.
            log.error(e.getMessage(), e);
            throw e;
        }

    }
}
