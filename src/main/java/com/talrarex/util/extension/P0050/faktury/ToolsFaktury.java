package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class ToolsFaktury
{
	public static Logger log = Logger.getLogger(ToolsFaktury.class);
	
	public static List<User> getUsersByRoleID(String sProcessId, String sRole, String sPackageId)
	{
		//Pobieram proces
		ProcessService processService = ServiceFactory.getProcessService();
        
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId,  new String[]{"processDefinition"});       
        
        // Pobieranie roli wg id
		RoleService rs = ServiceFactory.getRoleService();
		String sProcDef = process.getProcessDefinition().getProcessDefinitionId();		
		Role role = rs.getRole(sPackageId, sProcDef, sRole);
		
		// Pobranie użytkowników z roli		
		FinderFactory.getRoleFinder();		
		UserFinder uf = FinderFactory.getUserFinder();
		return uf.findByRoleId(role.getId());
	}
	
	//Pobieram loginy do roli z tabeli
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getLoginsFromTable(Map<String,Object> mProcessMap, String sDzialSymbolId, String sLoginId, String sRoleId, String sConditionId, String sConditionValue) throws Exception
																	
	{
		try
		{
			String sOuSymbolValue;
			String sLoginValue;
			
			List<Map<String, String>> records;
			
			//Jezeli brak kolumny warunku
			if (sConditionId == null)
			{
				records = DynamicTableFunctions.convertFromMapToListOfMaps(mProcessMap, new String[] {sDzialSymbolId, sLoginId});
			}
			else
			{
				records = DynamicTableFunctions.convertFromMapToListOfMaps(mProcessMap,  new String[] {sDzialSymbolId, sLoginId, sConditionId});
			}	
			
			Set<String> resultLogins = new HashSet<String>();
			
			UserFinder userFinder = FinderFactory.getUserFinder();
			
			//Dodaje do zbioru wszystkie loginy
			for (Map<String, String> record : records)
			{
				//Jeżeli nie podano kolumny warunku lub pobrana wartosc z kolumny warunku == sConditionValue
				if (sConditionId == null || sConditionValue.equals(record.get(sConditionId)))
				{
					sLoginValue = record.get(sLoginId);
					sOuSymbolValue = record.get(sDzialSymbolId);
					
					//Jeżeli jest podany login, używam go
					if (!sLoginValue.isEmpty())
					{
						resultLogins.add(sLoginValue);
					}
					else
					{
						//Jezeli nie ma loginu, szukam użytkowników po symbolu OU
						if (!sOuSymbolValue.isEmpty())
						{
							DetachedCriteria dc = DetachedCriteria.forClass(User.class);
							
							// add joins
				            dc.createAlias("positions", "pos");
				            dc.createAlias("pos.organizationalUnit", "ou");
				            dc.createAlias("pos.roles", "ro");
				            
				            // add restrictions
				            dc.add(Restrictions.eq("ou.symbol", sOuSymbolValue));
				            if (sRoleId != null)
				            {
				                dc.add(Restrictions.eq("ro.roleId", sRoleId));
		            		}
				            
				            //Pobieram użytkowników
				            //Zakładam ze u nas bedzie maks 1000 takich userów
				            List<User> users = userFinder.findByCriteria(dc, 0, 1000, true);
				            
				            for (User user : users)
							{
				            	resultLogins.add(user.getUserName());
							}
									
						}
					}
				}
			}
				
			//Zbieram wszystkie loginy z listy i dodaje do MP-a w odpowiednim formacie
			String result = getMPMList(resultLogins);
			
			log.debug("Wygenerowałem następującą listę wartości: " + result);
			
			return result;
			
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	public static String getMPMList(Collection<String> list)
	{
		StringBuilder sb = new StringBuilder();
		
		for (String inLoop : list)
		{
			sb.append(inLoop);
			sb.append(";");
		}
		
		String result = "";
		
		if (sb.length() > 0)
		{
			result = sb.substring(0, sb.length()-1);
		}	
				
		return result;
	}
	
	public static Map<String, String> convertToMPMMap(List<Map<String,String>> data)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		//Jeżeli lista ma jakies elementy, działam
		if (data.size() > 0)
		{
			Map<String, List<String>> mapValues = new HashMap<String, List<String>>();	
						
			//Na pierwszym elemencie listy pobieram klucze i tworze mapke wartosci
			for (String key : data.get(0).keySet())
			{
				//Tworze pusta, ale zainicjowana array liste
				mapValues.put(key, new ArrayList<String>());
			}
			
			//Dla kazdego elementu listy
			for (Map<String, String> record : data)
			{
				//Dla kazdego klucza dodaje wartosc
				for (String index : mapValues.keySet())
				{
					mapValues.get(index).add(record.get(index));
				}
			}
			
			//Skladam wartosci listy w MPMowe stringi
			for (String index : mapValues.keySet())
			{
				result.put(index, getMPMList(mapValues.get(index)));
			}
		}				
		
		return result;
	}	
}
