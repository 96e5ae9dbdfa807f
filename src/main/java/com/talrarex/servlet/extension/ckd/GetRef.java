/*
 * Looks up a reference for a store through IPAO_WServices.getAllRefData and answers a POST to
 * /get_ref/get_data with a map. The map always carries success and message. The data fields are
 * added only when the service result has a reflm value. The processid and activityid parameters
 * are accepted but never read.
 */
package com.talrarex.servlet.extension.ckd;

import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/get_ref")
public class GetRef {

	private final static long serialVersionUID = 1L;

	public static Logger log = Logger.getLogger(GetRef.class);

	@RequestMapping(value = "/get_data", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getData(@RequestParam("processid") String sProcessId,
			@RequestParam("activityid") String sActivityId, @RequestParam("store_no") String sStore,
			@RequestParam("ref") String sRef) {

		boolean bSuccess = false;
		String sMessage = "";
		Map<String, Object> data = new HashMap<String, Object>();
		
		try {
			// When ref or store_no is empty, the request ends with success false and an empty
			// message rather than an error.
			if (sRef != null && !sRef.isEmpty() && sStore != null && !sStore.isEmpty()) {
				try {
					// A non-numeric store_no throws NumberFormatException here. It is logged with
					// the ref, rethrown, and turned into the message by the outer catch.
					int store_no = Integer.valueOf(sStore);
					
					JSONObject jsonResult = IPAO_WServices.getAllRefData(store_no, sRef);
					
					// If the result has no reflm value, no data fields are added and success stays
					// false with an empty message.
					if (JsonValues.hasValue(jsonResult, "reflm")) {
						String referencja_lm = JsonValues.asString(jsonResult, "reflm");
						String opis = JsonValues.asString(jsonResult, "art");
						String jednostka_przel = JsonValues.asString(jsonResult, "libunitcontart");
						String vat = JsonValues.asString(jsonResult, "vat");
						
						// The art value is returned under both info and opis, and przelicznik is
						// always the fixed string 1.0.
						data.put("referencja_lm", referencja_lm);
						data.put("info", opis);
						data.put("opis", opis);
						data.put("przelicznik", "1.0");
						data.put("jednostka_przel", jednostka_przel);
						data.put("vat", vat);
						
						bSuccess = true;
					}
				} catch (Exception e) {
					log.error("Blad podczas pobierania danych dla nr refrencyjnego "+sRef);
					throw e;
				}
			}
		} catch (Exception e) {
			sMessage = e.getMessage();
			log.error(e.getMessage(), e);
		}
		
		finally {
			try {
				data.put("success", bSuccess);
				data.put("message", sMessage);
			} catch (Exception e) {
				log.error("** CKD ** Blad wysylania danych " + e.getMessage(), e);
			}
		}
		
		return data;
	}
}
