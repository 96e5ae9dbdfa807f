/*
 * Searches the "Faktury zakupu" document class for documents that match four criteria: the
 * employee number of the user whose login is in criterion "idpracd", the fixed flag values "Tak"
 * and "Nie", and the company. It returns one map per document. Each map holds the document's index
 * values, keyed by index name with spaces turned into underscores, plus "t3docid", "Kurs" and
 * "Kwota_w_PLN". The rate is 1.0 for PLN; any other currency is looked up with the "dataksie" date
 * and the company. Any exception stops the work, and the records gathered so far are returned.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_fakturyPracownika implements DataChooser {

	public static Logger log = Logger.getLogger(DATA_CHOOSER_fakturyPracownika.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		
		String sDocName="Faktury zakupu"; 
		
		// The login comes from criterion "idpracd". The search itself matches the user's number,
		// not the login.
		String loginUzytkownika = mCriteria.get("idpracd");
		String spolka = mCriteria.get("spolka");
		String dataKsiegowania = mCriteria.get("dataksie");
		
		DBManagement dbm = new DBManagement();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserName(loginUzytkownika);
		String userNumber = null;
		if(user!= null) {
			userNumber = user.getNumber();
		}
		
		// A login with no user, or a user with no number, returns an empty list before the
		// database is touched.
		if(userNumber == null || userNumber.equals("")) return results;
		
		try{
			HashMap<IndexTable, String> hmSearchIndecies = new HashMap<IndexTable, String>();
			
			DocClassTable docIDTab = dbm.getDocClassByName(sDocName);

		    // If the class lookup returns null, getId throws here, and the outer catch logs it and
		    // returns the empty list.
		    String sDocClassId = docIDTab.getId().toString();
		    
		    log.debug("Id klasy dokumentu: "+sDocClassId);

		    IndexTable searchIndex1 = dbm.getIndexByNameInDocClass(sDocClassId, "Kod pracownika");
		    IndexTable searchIndex2 = dbm.getIndexByNameInDocClass(sDocClassId, "Faktura zaksi\u0119gowana");
		    IndexTable searchIndex3 = dbm.getIndexByNameInDocClass(sDocClassId, "Faktura rozliczona");
		    IndexTable searchIndex4 = dbm.getIndexByNameInDocClass(sDocClassId, "Sp\u00f3\u0142ka");
		    
		    // All four filter indexes must exist in the class; if any is missing, no search is
		    // run.
		    if(searchIndex1 == null || searchIndex2 == null || searchIndex3 == null || searchIndex4 == null){
		    	return results;
		    }
		    
		    // Slots 0-3 carry filter values. Slots 4-9 go into the search map with an empty
		    // string. The whole array is kept so that index ids can be matched back to names
		    // below.
		    IndexTable[] docIdx = new IndexTable[10];
		    docIdx[0] = searchIndex1;
		    hmSearchIndecies.put(docIdx[0], userNumber);
		    docIdx[1] = searchIndex2;
		    hmSearchIndecies.put(docIdx[1], "Tak");
		    docIdx[2] = searchIndex3;
		    hmSearchIndecies.put(docIdx[2], "Nie");
		    docIdx[3] = searchIndex4;
		    hmSearchIndecies.put(docIdx[3], spolka);
		    
		    docIdx[4] = dbm.getIndexByNameInDocClass(sDocClassId, "Dostawca");
		    docIdx[5] = dbm.getIndexByNameInDocClass(sDocClassId, "Nazwa dostawcy");
		    docIdx[6] = dbm.getIndexByNameInDocClass(sDocClassId, "Data faktury");
		    docIdx[7] = dbm.getIndexByNameInDocClass(sDocClassId, "Kwota brutto");
		    docIdx[8] = dbm.getIndexByNameInDocClass(sDocClassId, "Waluta");
		    docIdx[9] = dbm.getIndexByNameInDocClass(sDocClassId, "Nr faktury");
		    
		    for(int i=4; i<docIdx.length; i++)
		    {
		    	// Display indexes absent from the class are left out of the search map rather than
		    	// added under a null key.
		    	if(docIdx[i] != null) 
		    		hmSearchIndecies.put(docIdx[i], "");
		    }
		    
		    log.debug("Szukam faktur dla uzytkownika: ".concat(userNumber));

		    ArrayList alDocuments = DBManagement.SearchDocClass(hmSearchIndecies, sDocClassId, "", "", "", 0, 0, 0, 0, 0L);
		    
		    log.debug("Znaleziono ".concat(String.valueOf(alDocuments.size())).concat(" faktur"));
		    
		    for(int i=0; i<alDocuments.size(); i++)
		    {
		    	DocumentData searchedDocument = (DocumentData) alDocuments.get(i);
		    	
		    	ServiceFactory.getDocumentService();
		    	List<IndexData> allIndecies = searchedDocument.getAlIndecies();
		    	Map<String, String> oneRecord = new HashMap<String,String>();
		    	
		    	oneRecord.put("t3docid", String.valueOf(searchedDocument.getLFileId()));

		    	for(int j=0;j<allIndecies.size();j++){
		    		IndexData indexData = allIndecies.get(j);
		    		String idxValue = indexData.getValue();
		    		String idxName = indexData.getName();
		    		// An unnamed index is matched by id against docIdx. If nothing matches,
		    		// idxName stays null and the value is stored under a null key, which HashMap
		    		// allows.
		    		if(idxName == null){
		    			// brak nazwy indeksu - szukam nazwy po id indeksu
		    			long idxId = indexData.getId();
		    			for(int k=0;k<docIdx.length;k++){
		    				if(docIdx[k] != null && docIdx[k].getId().longValue() == idxId){
		    					// Underscores make the keys match the "Kwota_brutto" lookup used
		    					// for the PLN amount below.
		    					idxName = docIdx[k].getIndexName().replace(" ", "_");
		    					break;
		    				}
		    			}
		    		}
		    		else{
		    			idxName = idxName.replace(" ", "_");
		    		}
                   
	    			oneRecord.put(idxName, idxValue);
		    	}
		    	
		    	
		    	// kurs
		    	String waluta = oneRecord.get("Waluta");
		    	String kurs = "0";
		    	// Only "PLN", in any letter case, gives rate 1.0. Every other value, including a
		    	// null or missing "Waluta", goes to the rate lookup.
		    	if("PLN".equalsIgnoreCase(waluta))
		    	{
		    		kurs = "1.0";
		    	}
		    	else
		    	{
		    		kurs = P00031Util.getCurrencyRateFromIfs(dataKsiegowania,waluta,spolka);
		    	}
		    	log.debug("Pobranie aktualnego kursu, dataKsiegowania: " + dataKsiegowania + ", waluta: " + waluta + ", kurs: " + kurs);
		    	oneRecord.put("Kurs", kurs);
		    	
		    	// kwota w pln
		    	try
		    	{
		    		// A missing "Kwota_brutto" or a non-numeric amount or rate makes
		    		// Double.valueOf throw. The record is then added without "Kwota_w_PLN".
		    		double kwotaWPln = P00031Util.multiply(Double.valueOf(oneRecord.get("Kwota_brutto")),Double.valueOf(kurs));
			    	kwotaWPln = P00031Util.Round(kwotaWPln, 2);
			    	oneRecord.put("Kwota_w_PLN", String.valueOf(kwotaWPln)); 
		    	}catch(Exception e)
		    	{
		    		log.debug(e.getMessage());
		    	}
		    	
		    	results.add(oneRecord);    	
		    	
		    }
		    
			
			
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		
		return results;              
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Returns 0 for any criteria.
		return  0;
	}

}
