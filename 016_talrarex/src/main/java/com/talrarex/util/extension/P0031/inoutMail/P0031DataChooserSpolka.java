/*
 * Builds the list of companies a mail sender can choose. It reads the sender's login from the
 * "nadawca_poczty_osoba_login" criterion and loads that user's positions with their organizational
 * units. For each position it takes the symbol of the unit one level above the position's unit.
 * Each row pairs that symbol under "spolka" with the text from
 * P0031InitDataInMail.getNadawcaPocztyDzial under "dzialy". Rows come back unpaged and in position
 * order, because the start, limit and sort arguments are not read.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserSpolka implements DataChooser{

	@Override
	public java.util.List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	
		String sPracownik = mCriteria.get("nadawca_poczty_osoba_login");
		
		 // STWORZENIE POBIERACZA STANOWISK PRACOWNIKA
		 PositionFinder positionFinder = FinderFactory.getPositionFinder();
		 // POBRANIE STANOWISK PRACOWNIKA
	     List<Position> positionsList = positionFinder.findByUserName(sPracownik, new String[] {"organizationalUnit"});
		
	     //wybranie spolek (jednostek nadrzednych) dla wszystkich stanowisk, bez powtorzen
	     for(int i = 0; i < positionsList.size(); i++){
	    	Position currentPosition = positionsList.get(i);
	    	 // POBRANIE SERWISU STRUKTURY ORGANIZACYJNEJ
	         StructureService ss = ServiceFactory.getStructureService();
	         // POBRANIE JEDNOSTKI ORGANIZACYJNEJ STANOWISKA I JEJ JEDNOSTKI NADRZEDNEJ
	         OrganizationalUnit currentOu = ss.getOrganizationalUnit(currentPosition.getOrganizationalUnit().getId(), new String[] {"higherOrganizationalUnit"});
	         OrganizationalUnit higherCurrentOu = currentOu.getHigherOrganizationalUnit();
	         String sCurrentOrganizationalUnitSymbol = higherCurrentOu.getSymbol();
	         
	         Map<String, String> oneResult = new HashMap<String, String>();
	         oneResult.put("spolka", sCurrentOrganizationalUnitSymbol);
	         String dzialy = P0031InitDataInMail.getNadawcaPocztyDzial(sPracownik,sCurrentOrganizationalUnitSymbol);
			 oneResult.put("dzialy", dzialy);
			 // indexOf compares maps by equality, so a row is skipped only when both "spolka" and
			 // "dzialy" match an earlier row. Two positions under the same company and with the
			 // same department text give one row.
			 if(results.indexOf(oneResult)<0){
				 results.add(oneResult);
			 }
	     }

		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Reports zero whatever the criteria are.
		return 0;
	}

}
