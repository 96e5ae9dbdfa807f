/*
 * Lists the companies a mail sender belongs to, taking the sender's login from the criteria. For
 * each position that login holds, the parent of the position's organizational unit is treated as
 * the company. Its symbol is paired with the sender's departments there from P0031InitDataInMail.
 * Equal rows are kept once, and the size method returns zero whatever rows the list holds.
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

public class P0031DataChooserSpolka implements DataChooser {

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
	        int nLimit, String sOrderProperty, String sOrder,
	        Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		String sPracownik = mCriteria.get("nadawca_poczty_osoba_login");
	
			PositionFinder positionFinder = FinderFactory.getPositionFinder(); 
			
			List<Position> positionsList = positionFinder.findByUserName(sPracownik, 
			new String[] {"organizationalUnit"});
			
				for (int i = 0; i < positionsList.size(); i ++)
				{
					Position currentPosition = positionsList.get(i);
					
					StructureService ss = ServiceFactory.getStructureService();
					
					// The unit is reloaded with its higher unit requested, because the company
					// symbol is read from that parent, not from the unit itself.
					OrganizationalUnit currentOu = ss.getOrganizationalUnit(currentPosition.getOrganizationalUnit().getId(), new String[]{"higherOrganizationalUnit"});
					
					OrganizationalUnit higherCurrentOu = currentOu.getHigherOrganizationalUnit();
					// A position whose unit has no higher unit adds no row.
					if (higherCurrentOu != null)
					{					
						String sCurrentOrganizationalUnitSymbol = higherCurrentOu.getSymbol();
									
						Map<String, String> oneResult = new HashMap<String, String>();
									
						oneResult.put("spolka", sCurrentOrganizationalUnitSymbol);
		
						String dzialy = P0031InitDataInMail.getNadawcaPocztyDzial(sPracownik, sCurrentOrganizationalUnitSymbol);
						
						oneResult.put("dzialy", dzialy);
									
						// HashMap equality compares both entries. Two positions under the same
						// company become one row when their department strings match, and stay two
						// rows when they differ.
						if (results.indexOf(oneResult) < 0)
						{
							results.add(oneResult);
						}
					}
				}				
		
		return results;
	}
	
	@Override
	public int getDataChooserResultSize( Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		return 0;
	}

}
