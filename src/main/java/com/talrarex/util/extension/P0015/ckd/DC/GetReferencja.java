/*
 * Serves a data chooser that looks up one reference from an eight-character query and returns at
 * most one row. definition declares the input parameters and the output fields that a chosen row
 * fills. data reads those parameters. For the literal 99999999 it builds the row straight from
 * them; otherwise it asks IPAO_WServices for the store's reference data and reads the reply
 * through JsonValues. Lookup and parsing failures become an info text on the row rather than
 * propagating. The single-row list is then cut to the requested page.
 */
package com.talrarex.util.extension.P0015.ckd.DC;

import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.valdador.lm.categories.Categories;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserDefinitionBuilder;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@DataChooser
public class GetReferencja {
	
	public static Logger log = Logger.getLogger(GetReferencja.class);
	
    /**
     * The parameter ids here are the keys data later reads, and przelicznik is the only
     * array-typed one; the mapping ids match the row keys data writes, apart from value.
     */
    @Define
    public void definition(DataChooserDefinitionBuilder builder) {
        builder
        	.id("datachooser-get-referencja")
            .name("datachooser-get-referencja.name")
            .category(new Category[]{Categories.CLIENT})
            .parameter()
                .id("store_no")
                .name("datachooser-get-referencja.store_no")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("opis")
                .name("datachooser-get-referencja.opis")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("przelicznik")
                .name("datachooser-get-referencja.przelicznik")
                .type(Types.STRING_ARRAY)
                .create()
            .parameter()
                .id("jednostka_przel")
                .name("datachooser-get-referencja.jednostka_przel")
                .type(Types.STRING)
                .create()
            
                .mapping()
                .id("info")
                .name("datachooser-get-referencja.info")
                .create()
                .mapping()
                .id("opis")
                .name("datachooser-get-referencja.opis")
                .create()
                .mapping()
            	.id("przelicznik_basa")
            	.name("datachooser-get-referencja.przelicznik_basa")
        		.create()
                .mapping()
            	.id("przelicznik")
            	.name("datachooser-get-referencja.przelicznik")
        		.create()
                .mapping()
            	.id("jednostka_przel")
            	.name("datachooser-get-referencja.jednostka_przel")
        		.create()
                .mapping()
            	.id("vat")
            	.name("datachooser-get-referencja.vat")
        		.create()
        		;
    }

    /**
     * Builds candidate rows in dataListMap and hands the requested page to result; the total is
     * the unpaged list size, so it is 1 whenever a row is produced.
     */
    public void data(ComponentQueryData queryData, DataChooserResult result, ActivityContextMap activityContextMap,
            Parameters parameters) {
        log.trace("******************* GetReferencja - Start *************************");

        List<Map<String,Object>> dataListMap = new ArrayList<Map<String,Object>>();
        
        Map<String,Object> oneRow;
        
        String sFindValue = queryData.getQuery();
        
		String sTmpOpis = (String)parameters.get("opis");
		String[] sPrzeliczniki = (String[])parameters.get("przelicznik");
        // Only the first element of the przelicznik array is used, so the parameter must hold at
        // least one element; this read sits outside the try block.
        String sPrzelicznik = sPrzeliczniki[0];
        String sJednostkaPrzel = (String)parameters.get("jednostka_przel");

        // Queries of any other length return without setting data or total on result.
        if(sFindValue.length() == 8) {
            
            oneRow = new HashMap<String, Object>();

            // The literal 99999999 skips the service call: description, conversion and unit come
            // from the caller's parameters, przelicznik_basa is fixed at 1 and vat at 23, and info
            // is not set.
            if (sFindValue.compareTo("99999999") == 0) {
            	
            	oneRow.put("value", "99999999");
            	oneRow.put("opis", sTmpOpis);
            	oneRow.put("przelicznik_basa", "1");
            	oneRow.put("przelicznik", sPrzelicznik);
            	oneRow.put("jednostka_przel", sJednostkaPrzel);
            	oneRow.put("vat", "23");
            	
            	dataListMap.add(oneRow);
                
                // Example: start 0 and limit 10 give endItem 10, which is clamped to the list size
                // 1, so subList(0, 1) returns the single row.
                int endItem = queryData.getPagination().getStart() + queryData.getPagination().getLimit();
                if (endItem >= dataListMap.size()) {
                    endItem = dataListMap.size();
                }
                result.setData(dataListMap.subList(queryData.getPagination().getStart(), endItem));
                result.setTotal(dataListMap.size());
            }
            else {

                try {
                	
                	// A missing or non-numeric store_no throws NumberFormatException here, and the
                	// catch below turns it into an error info on the row.
                	int store_no = Integer.valueOf((String)parameters.get("store_no"));
    	        	
                	JSONObject jsonResult = IPAO_WServices.getAllRefData(store_no, sFindValue);
    				
    				// reflm counts as present only when it is non-blank and not the text null;
    				// otherwise the row carries only info and has no value key.
    				if (JsonValues.hasValue(jsonResult, "reflm")) {
    					String referencja_lm = JsonValues.asString(jsonResult, "reflm");
    					String opis = JsonValues.asString(jsonResult, "art");
    					String przelicznik = JsonValues.asString(jsonResult, "valcontart");
    					String jednostka_przel = JsonValues.asString(jsonResult, "libunitcontart");
    					String vat = JsonValues.asString(jsonResult, "vat");
    					
    					oneRow.put("value", referencja_lm);
    					oneRow.put("info", opis);
                    	oneRow.put("opis", opis);
                    	// This is the reverse of the 99999999 branch: the service's valcontart
                    	// goes to przelicznik_basa while przelicznik is fixed at 1.
                    	oneRow.put("przelicznik_basa", przelicznik);
                    	oneRow.put("przelicznik", "1");
                    	oneRow.put("jednostka_przel", jednostka_przel);
                    	oneRow.put("vat", vat);
    				}
    				else {
    					oneRow.put("info", "Błędna referencja");
    				}
    				
                } catch (Exception e) {
                    // JSONException is a subclass of Exception
                    log.error(e.getMessage(), e);
                    // Any exception from the store number, the service call or JSON access ends
                    // here, so data still returns a row whose info carries the message.
                    oneRow.put("info", "Błąd " + e.getMessage());
                }
                
                // Added after every outcome of the lookup, so the list holds exactly one row when
                // it is paged.
                dataListMap.add(oneRow);
            }

            // Runs after either branch; with one row and start 0, the page is that row and the
            // total is 1.
            int endItem = queryData.getPagination().getStart() + queryData.getPagination().getLimit();
            if (endItem >= dataListMap.size()) {
                endItem = dataListMap.size();
            }
            result.setData(dataListMap.subList(queryData.getPagination().getStart(), endItem));
            result.setTotal(dataListMap.size());
        }
    }
}
