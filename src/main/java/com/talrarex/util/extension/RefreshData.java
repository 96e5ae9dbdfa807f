/*
 * Fetches a "Name:Value" text response for one document id from a document server and maps it onto
 * a workflow activity's invoice fields. execute parses the lines into a field map and five
 * index-aligned lists of distribution rows. It then uses RoleInUserUnit, getDysponentFromOU and
 * GetUserUnitId to classify the assignee named by AssignID, which sets the acceptance status and
 * the dysponent. Amounts are converted from comma-decimal text, dates by ConvertDate and
 * percentages by Procent. Lookup lists come from files in the engine's working directory.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RefreshData {
    
	static public Logger log = Logger.getLogger(RefreshData.class);
	
	/**
	 * Fetches invoice data for one document id over HTTP and maps it to the output parameters.
	 * Outputs are assigned step by step, so when an exception is caught below, the outputs set so
	 * far keep their new values, the rest stay unchanged and o_Akc_pobrania is set to "Do
	 * uzupelnienia". Akc_pobrania starts as "Dane uzupelnione" and can only be changed further down.
	 */
	public static void execute (AppParameter i_Id_dokumentu, AppParameter o_Numery_voucherow, AppParameter o_Nr_faktury, AppParameter o_Dostawca, 
			AppParameter o_Kod_dostawcy, AppParameter o_Nip, AppParameter o_Adres, AppParameter o_Miasto, AppParameter o_Kwota_netto, AppParameter o_Waluta,
			AppParameter o_Data_sprzedazy, AppParameter o_Data_wystawienia_faktury, AppParameter o_Termin_platnosci,
			AppParameter o_Warunki_platnosci, AppParameter o_Dysponent, AppParameter o_Konto, AppParameter o_Subkonto,
			AppParameter o_Projekt, AppParameter o_MPK, AppParameter o_Kwota, AppParameter o_Procent, AppParameter o_Osoba_merytoryczna,
			AppParameter o_Dzial_dysponenta, AppParameter o_Konto_list, AppParameter o_mpk_list, AppParameter o_Akc_pobrania, AppParameter o_projekt_list,
			AppParameter o_SubKonto_list)
		throws ClassNotFoundException
	{
		log.debug("*******************GetInvoiceData**************************");
		String Akc_pobrania = "Dane uzupelnione";
		String sUser = "";
		
		String IdDokumentu=(String)i_Id_dokumentu.the_value;
		// Stays 0 when AmtNet is missing or blank, which makes Procent return null for every
		// distribution row.
		double dKwota_netto = 0;		
		
		 // field holds the scalar pairs. The five lists get one element per Distr line in the same
		 // order, so index x in each list belongs to the same row.
		 HashMap<String, String> field = new HashMap<String, String>();
		 ArrayList<String> Konto = new ArrayList<String>();
		 ArrayList<String> SubKonto = new ArrayList<String>();
		 ArrayList<String> Projekt = new ArrayList<String>();
		 ArrayList<String> MPK = new ArrayList<String>();		 
		 ArrayList<String> Kwota = new ArrayList<String>();		 
		
		try{
			// This value is concatenated directly with file names below, so it must end with a
			// path separator.
			String WorkingDirectory = Shark.getInstance().getProperties().getProperty("WorkingDirectory");
			// A null or empty id throws into the catch, so no request is made and o_Akc_pobrania
			// becomes "Do uzupelnienia".
			if(IdDokumentu==null || IdDokumentu.compareToIgnoreCase("")==0)
		    	 throw new Exception("IdDokumentu is null or \"");
			// The server base comes from the docserver.url system property, with a local default.
			// The id is appended as is as the docid query value.
			String ContextPath=System.getProperty("docserver.url", "http://localhost:8022")+"/cgi-bin/cgi-call/dagq?docid=" + IdDokumentu;
			
			URL url = new URL(ContextPath);
			
			log.debug("Laczenie sie z adresem :" + ContextPath);
			URLConnection con = url.openConnection();
			
			if(con==null) 
				throw new Exception("UrlConnection is null");
			
			log.debug("Polaczonoz adresem: " + ContextPath);
			BufferedReader in= new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String sResponse="";			
		    
		    log.debug("Odczyt bajtow");			    
		    try {
		    int bajt = in.read();
			while(bajt!=-1)
			{
				sResponse += (char)bajt;
			    bajt = in.read();
			}
			    
			} finally {
				in.close();
			}
			log.debug("Zamknięcie połączenia");
			if(StringUtils.isBlank(sResponse))
				throw new Exception("sResponse is null");
			
			// Re-encodes with the default charset and decodes as UTF-8. With a single-byte default
			// such as ISO-8859-1, this recovers the server's bytes as UTF-8 text; with a UTF-8
			// default it changes nothing.
			byte[] buffer = sResponse.getBytes();
			String decodeString = new String(buffer, "UTF8");
			log.debug("Wykonano dekodowanie na UTF8");
			// Odpowiedz ma postac linii "Nazwa:Wartosc"
			decodeString = decodeString.replaceAll("\n", "#");			
			String StrTab[]=decodeString.split("#");

			for(int i=0;i<StrTab.length;i++)
		     {
				// The -1 limit keeps an empty value, so "Voucher2:" gives ["Voucher2", ""]. A line
				// with no colon has no index 1 and throws into the catch. A value holding another
				// colon is cut there, e.g. "T:10:30" keeps "10".
				String FieldNameAndVal[]=StrTab[i].split(":", -1);

				// An empty value is stored as "" and marks the data incomplete, except for
				// Voucher2 and PaidDate. An empty Distr line lands here too and adds no row.
				if(FieldNameAndVal[1].trim().compareToIgnoreCase("")==0)
		        {
		          field.put(FieldNameAndVal[0].trim(),"");
		          
		          if(FieldNameAndVal[0].trim().compareToIgnoreCase("Voucher2")==0 || FieldNameAndVal[0].trim().compareToIgnoreCase("PaidDate")==0)
		          {
		        	  //Puste Voucher2 i PaidDate sa dopuszczalne
		          }
		          else
		          {
		        	  Akc_pobrania = "Do uzupelnienia";
		          }
		        } //Distr
		        else if(FieldNameAndVal[0].contains("Distr"))
		        {
		        	String TableOneRow[]=FieldNameAndVal[1].split(";");
		        	Konto.add(TableOneRow[0].trim());
		        	SubKonto.add(TableOneRow[1].trim());
		        	MPK.add(TableOneRow[2].trim());
		        	Projekt.add(TableOneRow[3].trim());
		        	Kwota.add(TableOneRow[4].trim());
		        }
		        else
		        {         
			        field.put(FieldNameAndVal[0].trim(),FieldNameAndVal[1].trim());
		        }

		     }
			
			String strKwota_netto = field.get("AmtNet");
			
			if(strKwota_netto == null || strKwota_netto.equals("") || strKwota_netto.equalsIgnoreCase(" "))
				strKwota_netto = null;
			else
			{			
				// Comma-decimal text with dot grouping is converted, e.g. "1.234,56" becomes
				// "1234.56" and then 1234.56. Text that still fails to parse throws into the
				// catch.
				strKwota_netto = strKwota_netto.replaceAll("[.]","");
				strKwota_netto = strKwota_netto.replaceAll(",",".");
				dKwota_netto = Double.parseDouble(strKwota_netto);
				
				o_Kwota_netto.the_value = dKwota_netto;
			}	
			
			//Pobranie dysponenta z danych zewnetrznych
			String sDysponentId = field.get("AssignID");
		    
		    ArrayList<String> alAllUserRole = new ArrayList<String>();
			o_Osoba_merytoryczna.the_value = "";
			List<Role> alAllUserApiRole = FinderFactory.getRoleFinder().findByUserName(sDysponentId);
		    // When the bare id has no roles, the lookup is retried with the prefixed name. That
		    // name then replaces sDysponentId for all outputs and unit lookups below.
		    sUser = "corp.example/" + sDysponentId;
		    
			//Brak rol - szukamy uzytkownika z prefiksem domeny
			if(alAllUserApiRole.isEmpty())
			{
				alAllUserApiRole = FinderFactory.getRoleFinder().findByUserName(sUser);
				sDysponentId = sUser;
			}
			
			for(Role role : alAllUserApiRole) {
				alAllUserRole.add(role.getRoleId());
			}
			    
	    	//Jesli user ma role akceptacji merytorycznej

			if(alAllUserRole != null && Akc_pobrania.compareToIgnoreCase("Do uzupelnienia") != 0)
			{				
			    
				if(!alAllUserRole.isEmpty())
				{
					if(alAllUserRole.contains("Osoba_merytoryczna"))
					{
						if(alAllUserRole.contains("Osoba_dzielaca"))
						{
							Akc_pobrania = "Dane uzupelnione";							
							o_Osoba_merytoryczna.the_value = "";
							o_Dysponent.the_value = sDysponentId;
						}
						else if(RoleInUserUnit(sDysponentId, "Osoba_dzielaca"))
						{
							Akc_pobrania = "Akceptacja merytoryczna";							
							o_Osoba_merytoryczna.the_value = sDysponentId;
							
							// A null from getDysponentFromOU, returned on any failure, is treated
							// like an empty list. Each call repeats the unit and role lookups.
							if(getDysponentFromOU(sDysponentId)==null || getDysponentFromOU(sDysponentId).isEmpty())
							{
								o_Dysponent.the_value = "";
							}
							else
							{
								o_Dysponent.the_value = getDysponentFromOU(sDysponentId).get(0);
							}
						}	
						else
						{							
							Akc_pobrania = "Akceptacja merytoryczna";							
							o_Osoba_merytoryczna.the_value = sDysponentId;
							o_Dysponent.the_value = "";													
						}
					}
					else if(alAllUserRole.contains("Osoba_dzielaca"))
					{
						Akc_pobrania = "Dane uzupelnione";							
						o_Osoba_merytoryczna.the_value = "";
						o_Dysponent.the_value = sDysponentId;
					}
								
				}
				else{
					Akc_pobrania = "Do uzupelnienia";
				}
			}
	    	
			//Wartosci dekretacji zapisujemy jako listy rozdzielone srednikami
			String strKonto = "";
			String strSubkonto = "";
			String strProjekt = "";
			String strMPK = "";
			String strKwota = "";
			String strProc = "";
			
			// The row lists are joined with ';' in row order. Amounts are normalized as text, e.g.
			// "1 234,50" becomes "1234.50", and that text goes into strKwota. The parsed number
			// only feeds Procent, e.g. 250 of a 1000 net gives "25.0".
			for(int x=0;x<Konto.size();x++)
			{
				if(x==0)
				{
					strKonto  = Konto.get(x);
					strSubkonto = SubKonto.get(x);
					strProjekt = Projekt.get(x);
					strMPK = MPK.get(x);
					strKwota = Kwota.get(x).toString().replaceAll(" ", "");
					strKwota = strKwota.replaceAll("[.]","");
					strKwota = strKwota.replaceAll(",",".");
					double dKwota = Double.parseDouble(strKwota);
					strProc = Procent(dKwota_netto,dKwota);
				}
				else
				{
					String sKwota = "";
					sKwota = Kwota.get(x).toString().replaceAll(" ", "");
					sKwota = sKwota.replaceAll("[.]","");
					sKwota = sKwota.replaceAll(",",".");
					double dKwota = Double.parseDouble(sKwota);
					
					strKonto += ";" + Konto.get(x);
					strMPK += ";" + MPK.get(x);
					strProjekt += ";" + Projekt.get(x);
					strKwota += ";" + sKwota;
					strProc += ";" + Procent(dKwota_netto,dKwota);
					strSubkonto += ";" + SubKonto.get(x);										
				}
			}
			
			// Voucher2 must be present in the response, otherwise get returns null and toString
			// throws into the catch. An empty Voucher2 outputs Voucher1 alone, else the two are
			// joined with a comma.
			if(field.get("Voucher2").toString().compareToIgnoreCase("")==0)
		    	o_Numery_voucherow.the_value = field.get("Voucher1");
			else
		    	o_Numery_voucherow.the_value = field.get("Voucher1") + "," + field.get("Voucher2");					    
			
			
			o_Nr_faktury.the_value = field.get("InvNo");
			o_Dostawca.the_value = field.get("VendName");
			o_Kod_dostawcy.the_value = field.get("VendID");
			o_Nip.the_value = field.get("VendNIP");
			o_Adres.the_value = field.get("VendStreet");
			o_Miasto.the_value = field.get("VendCity");
			o_Waluta.the_value = field.get("Curr");
			// ConvertDate splits before its own try, so a missing date field throws here and ends
			// in the catch.
			o_Data_sprzedazy.the_value = ConvertDate(field.get("SellDate"));
			o_Data_wystawienia_faktury.the_value = ConvertDate(field.get("BookDate"));
			o_Termin_platnosci.the_value = ConvertDate(field.get("DueDate"));
			o_Warunki_platnosci.the_value = field.get("DueTerms");
			o_Konto.the_value = strKonto;
			o_Subkonto.the_value = strSubkonto;
		    o_Projekt.the_value = strProjekt;
		    o_MPK.the_value = strMPK;
		    o_Kwota.the_value = strKwota;
		    o_Procent.the_value = strProc;		
		    // Each lookup list is the file's content minus its first line. A missing file gives ""
		    // rather than an error.
		    o_Konto_list.the_value = GetDataFromFile(WorkingDirectory + "Konta.txt");
		    o_mpk_list.the_value = GetDataFromFile(WorkingDirectory + "MPK.txt");
		    o_SubKonto_list.the_value = GetDataFromFile(WorkingDirectory + "SubKonto.txt");
		    
		    // The status is written before the department lookup. If anything after this throws,
		    // the catch overwrites it with "Do uzupelnienia".
		    o_Akc_pobrania.the_value = Akc_pobrania;
		    //OU
		    
		    ArrayList<String> orgUnitIds = GetUserUnitId(sDysponentId);
		    
			// The department comes from the dysponent's first unit. If the dysponent has no unit,
			// o_Dzial_dysponenta keeps its value.
			if (!orgUnitIds.isEmpty()) {
			OrganizationalUnit organizationalUnit = ServiceFactory.getStructureService().getOrganizationalUnit(orgUnitIds.get(0));
				organizationalUnit.getName();
				o_Dzial_dysponenta.the_value =  organizationalUnit.getName();
			}
		    
		}catch(Exception e){
			log.error(e.getMessage(), e);
			o_Akc_pobrania.the_value = "Do uzupelnienia";
		}
		
	}
	
	/**
	 * Returns dKwota as a percentage of the net, truncated toward zero to two decimals with
	 * BigDecimal, e.g. 333.33 of 1000 gives "33.33". A zero net returns null instead of dividing.
	 */
	public static String Procent(double dKwota_netto, double dKwota)
	{
		if(dKwota_netto != 0)
		{
			double dProcent = BigDecimal.valueOf(dKwota).multiply(BigDecimal.valueOf(100))
					.divide(BigDecimal.valueOf(dKwota_netto), 2, RoundingMode.DOWN).doubleValue();
	    	return String.valueOf(dProcent);
		}
		else
			return null;
	}
	
	
	/**
	 * Expects dd/MM/yy, e.g. "05/03/21" becomes "2021-03-05". Text without '/', including "", is
	 * returned unchanged.
	 */
	public static String ConvertDate(String Date)
	{
		// A null input fails at this split, outside the try, so the exception reaches the caller.
		String[] DateTab = Date.split("/");
		try
		{
			// A value with one '/' such as "05/03" has no index 2, throws, and is returned
			// unchanged by the catch.
			if(DateTab.length > 1)
			{
				log.debug("dobra data");
				//dd/MM/yy -> 20yy-MM-dd
		        return "20" +DateTab[2] + "-" + DateTab[1] + "-" + DateTab[0];
			}
			else
			{
				log.debug("Brak daty");
				return Date;
			}
		}
		catch(Exception e)
		{
			return Date;
		}
	}
	
	/**
	 * Returns every line after the first, each followed by "\n". Any read failure is logged and
	 * gives "", even if some lines were already read.
	 */
	public static String GetDataFromFile(String FilePath)
	{
		String sData = "";
		BufferedReader br = null;
		 try {
			 br = new BufferedReader(new FileReader(FilePath));
	            String line = "";
	            
	            //Pierwsza linia pliku jest pomijana
	            line = br.readLine();
	            while ((line = br.readLine()) != null) {	              
	       	         sData += line + "\n";
	            }
	            
	            log.debug(sData);
	            return sData;
	        
	    } catch(Exception e) { 
	    	log.error("Blad przy odczycie z pliku GetDataFromFile : "+FilePath, e);
	    } finally {
	    	try {
	    		if(br!=null)
	    			br.close();
	    	} catch (IOException ex) {
				log.error("Blad przy zamykaniu strumienia : "+ex.getMessage(), ex);
	    	}
	    }
			
		return "";
	}
	
	/**
	 * Collects the unit symbols of all positions the user holds, in finder order. Errors are
	 * logged at debug level, and the ids gathered before the failure are returned.
	 */
	public static ArrayList<String> GetUserUnitId(String userId) {
		
		ArrayList<String> sAllOUIds = new ArrayList<String>();
		
		try
		{
		List<Position> userPositions = FinderFactory.getPositionFinder().findByUserName(userId, "organizationalUnit");
	    
		for(Position position : userPositions){
			String sOrganoizationalUnitId = position.getOrganizationalUnit().getSymbol();
			sAllOUIds.add(sOrganoizationalUnitId);
        }
		}
		catch(Exception e)
		{
			log.debug("Blad w GetUserUnit" + e.getMessage());
		}
		return sAllOUIds;
	}	
	
	/**
	 * True when a position holding the role, resolved with the fixed package and process ids, sits
	 * in the user's first unit, compared by symbol ignoring case. A user with no unit makes get(0)
	 * throw, and that or any other failure gives false.
	 */
	public static boolean RoleInUserUnit(String UserId,String roleId)
	{
		try
		{
		    String orgUnitId = GetUserUnitId(UserId).get(0);
			RoleService roleService = ServiceFactory.getRoleService();
			Role role = roleService.getRole("FarmFrites", "ObFaktury", roleId);
			List<Position> positions = FinderFactory.getPositionFinder().findByRole(role.getId(), "organizationalUnit", "roles");
			    for(Position position : positions)
			    {
			    	if(position.getOrganizationalUnit().getSymbol().compareToIgnoreCase(orgUnitId)==0)
			    		return true;
			    }
		}
		catch(Exception e)
		{
			log.debug(e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Lists the user names of positions holding Osoba_dzielaca in the user's first unit, skipping
	 * positions without a user. Any failure, including a user with no unit, is logged and returns
	 * null rather than an empty list.
	 */
	public static ArrayList<String> getDysponentFromOU(String userInOrgUnit)
	{
		try
		{
			ArrayList<String> DysponentsInOU = new ArrayList<String>();
			String orgUnitId = GetUserUnitId(userInOrgUnit).get(0);
			
			RoleService roleService = ServiceFactory.getRoleService();
			Role role = roleService.getRole("FarmFrites", "ObFaktury", "Osoba_dzielaca");
			
			List<Position> positions = FinderFactory.getPositionFinder().findByRole(role.getId(), "organizationalUnit", "user");
			for (Position position:positions)
			{
				if((position.getOrganizationalUnit().getSymbol().compareToIgnoreCase(orgUnitId))==0)
				{
					User user = position.getUser();
					if(user != null)
					{
						String oneUser = user.getUserName();
						DysponentsInOU.add(oneUser);
					}
				}						
	        }
			return DysponentsInOU;	
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
		
	}
}
