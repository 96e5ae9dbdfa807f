/*
 * Pulls one document's field dump from an HTTP service, turns it into invoice header values and
 * cost distribution rows, picks the dysponent and acceptance state from role data, and writes
 * everything into Shark tool-agent output parameters. execute drives the whole path:
 * NewTools.getDataFromUrl fetches the text, each "name:value" line goes either into a field map
 * or, for Distr lines, into five parallel lists. RoleInUserUnit and getDysponentFromOU search the
 * first organizational unit of the dysponent, Procent and ConvertDate format shares and dates, and
 * GetDataFromFile loads option lists. Any exception inside execute is logged and ends with
 * o_Akc_pobrania set to "Do uzupelnienia", while outputs assigned before the failure keep their
 * values.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetFFInvoiceData {

	public static Logger log = Logger.getLogger(GetFFInvoiceData.class);

	public static void execute(AppParameter i_Id_dokumentu, 
			AppParameter o_Numery_voucherow,
			AppParameter o_Nr_faktury,
			AppParameter o_Dostawca,
			AppParameter o_Kod_dostawcy,
			AppParameter o_Nip,
			AppParameter o_Adres,
			AppParameter o_Miasto,
			AppParameter o_Kwota_netto,
			AppParameter o_Waluta,
			AppParameter o_Data_sprzedazy,
			AppParameter o_Data_wystawienia_faktury,
			AppParameter o_Termin_platnosci,
			AppParameter o_Warunki_platnosci,
			AppParameter o_Dysponent,
			AppParameter o_Konto,
			AppParameter o_Subkonto,
			AppParameter o_Projekt,
			AppParameter o_MPK,
			AppParameter o_Kwota,
			AppParameter o_Procent,
			AppParameter o_Osoba_merytoryczna,
			AppParameter o_Dzial_dysponenta,
			AppParameter o_Konto_list,
			AppParameter o_mpk_list,
			AppParameter o_Akc_pobrania,
			AppParameter o_projekt_list,
			AppParameter o_SubKonto_list
			) throws ClassNotFoundException
		
	{
		log.debug("*******************GetFFInvoiceData**************************");
		/** VARIABLE **/
		boolean TEST = false;
		// Starts as "Dane uzupelnione" and drops to "Do uzupelnienia" when a required field is
		// blank or the dysponent has no roles; the role branches may set it to "Akceptacja
		// merytoryczna".
		String Akc_pobrania = "Dane uzupelnione";
		
		String sUser="";
		String IdDokumentu = (String) i_Id_dokumentu.the_value;
		// Stays 0 when AmtNet is missing or blank, and Procent then returns null for every
		// distribution row.
		double dKwota_netto = 0;
		HashMap<String , String>field = new HashMap<String, String>();
		
		// The five lists stay parallel: index x in each holds column values of the same Distr row.
		ArrayList<String> Konto = new ArrayList<String>();
		ArrayList<String> SubKonto = new ArrayList<String>();
		ArrayList<String> Projekt = new ArrayList<String>();
		ArrayList<String>MPK = new ArrayList<String>();
		ArrayList<String>Kwota = new ArrayList<String>();
		
		try {
			
			String WorkingDirectory= Shark.getInstance().getProperties().getProperty("WorkingDirectory");
			// A null or empty id ends execute through the catch below, before any request is sent.
			if(IdDokumentu == null || IdDokumentu.compareToIgnoreCase("")==0)
			{
				throw new Exception("IdDokumentu is null or \"");
			}
			
			Map<String, String> mParams = new HashMap<String, String>();
			mParams.put("docid", IdDokumentu);
			
			String url = System.getProperty("docserver.url", "http://localhost:8022") + "/cgi-bin/cgi-call/dagq";
			if(TEST)
			{
				url = "http://localhost:8022/cgi-bin/cgi-call/dagq";
			}
			// On a connection failure this returns "", which splits into one token without a
			// colon; indexing [1] below then throws and the catch sets "Do uzupelnienia".
			String sResponse = NewTools.getDataFromUrl(url, mParams);//wykonuje zapytanie do urla i zwraca sresponse;
			
			/** DEKODOWANIE NA UTF-8 **/
			byte[] buffer = sResponse.getBytes();  
			// Encodes with the platform default charset, then decodes those bytes as UTF-8.
			String decodeString = new String (buffer, "UTF8");  
			log.debug("Wykonano dekodowanie na UTF8");
			
			/** ZAMIANA \n NA # ABY MOZNA BYLO PODZIELIC PO  TYM ZNAKU **/
			decodeString = decodeString.replaceAll("\n", "#");
			
			/** PODZIAL RESPONSA PO KAZDYM #, NAZWA POLA I WARTOSC SA ODDZIELONE PRZEZ : **/
			String[] StrTab = decodeString.split("#");
			for(int i=0; i<StrTab.length;i++)
			{
				// The -1 limit keeps a trailing empty value, so "Voucher2:" gives two parts and
				// reaches the blank branch; only the text between the first and second colon is
				// used, so "DueTerms:a:b" yields "a".
				String[] FieldNameAndVal = StrTab[i].split(":", -1);
				if(FieldNameAndVal[1].trim().compareToIgnoreCase("")==0)
				{
					// Blank fields are stored as "" so later lookups see an empty value rather
					// than null.
					field.put(FieldNameAndVal[0].trim(), "");
					//Wszystkie pola poza Voucher2 i PaidDate musza byc uzupelnione
					if(FieldNameAndVal[0].trim().compareToIgnoreCase("Voucher2")!=0)
					{
						if(FieldNameAndVal[0].trim().compareToIgnoreCase("PaidDate")!=0)
						{
							Akc_pobrania = "Do uzupelnienia";
						}
					}
				}
				else
				{
					// Any name containing "Distr" is a row of five ";"-separated columns in the
					// order Konto, SubKonto, MPK, Projekt, Kwota; "Distr1: 400;10;M1;P2;1.234,50"
					// adds "400", "10", "M1", "P2" and "1.234,50". Fewer than five columns throws
					// into the catch.
					if(FieldNameAndVal[0].contains("Distr"))
					{
						String[] TableOneRow = FieldNameAndVal[1].split(";");
						Konto.add(TableOneRow[0].trim());
						SubKonto.add(TableOneRow[1].trim());
						MPK.add(TableOneRow[2].trim());
						Projekt.add(TableOneRow[3].trim());
						Kwota.add(TableOneRow[4].trim());
					}
					else
					{
						// A repeated field name overwrites the earlier value.
						field.put(FieldNameAndVal[0].trim(), FieldNameAndVal[1].trim());
					}
				}
			}
			
			/*** Wypelnianie varibles wartosciami **/
			if(field.isEmpty())
			{
				throw new Exception();
			}
			String strKwota_netto = field.get("AmtNet");
			// Dots are dropped as thousands separators and the comma becomes the decimal point:
			// "1.234,50" becomes "1234.50", parsed as 1234.5; text that still isn't a number
			// throws into the catch.
			if((strKwota_netto != null) && (strKwota_netto.equals("")==false) && (strKwota_netto.equalsIgnoreCase(" ")==false))
			{
				strKwota_netto = strKwota_netto.replaceAll("[.]","" );
				strKwota_netto = strKwota_netto.replaceAll(",",".");
				dKwota_netto = Double.parseDouble(strKwota_netto);
				o_Kwota_netto.the_value = dKwota_netto;
			}
			
			String sDysponentId = field.get("AssignID");
			/** Domyslnie pole jest puste */
			o_Osoba_merytoryczna.the_value="";
			
			
			//ID_1
			RoleFinder roleFinder = FinderFactory.getRoleFinder();
			// The raw AssignID is tried first; only when it has no roles is the prefixed name
			// tried, and that prefixed form is then the dysponent id for every later step,
			// including the unit lookup at the end.
			List<Role> lAllUserRole = roleFinder.findByUserName(sDysponentId);
			sUser = "plant.example/"+sDysponentId;
			if(lAllUserRole.isEmpty()) // jak uzytkownik ma postac plant.example/
			{
				lAllUserRole = roleFinder.findByUserName(sUser);//pobranie rol 
				sDysponentId = sUser;
			}
			
			//ID_2
			if(lAllUserRole != null)
			{
			// Once data is already incomplete the role logic is skipped and o_Dysponent is not
			// written.
			if(Akc_pobrania.compareToIgnoreCase("Do uzupelnienia")==0)
			{
				//nic
			}
			else
			{
				
				if(lAllUserRole.isEmpty() ==false )
				{
				
					// Both comparisons use the role found by fixed group, process and role names;
					// contains relies on Role equality. A user holding neither role keeps "Dane
					// uzupelnione" with o_Dysponent unset.
					Role roleOsoba_merytoryczna = ServiceFactory.getRoleService().getRole("FarmFrites", "ObFaktury", "Osoba_merytoryczna");
					Role roleOsoba_dzielaca = ServiceFactory.getRoleService().getRole("FarmFrites", "ObFaktury", "Osoba_dzielaca");
					
					//ID_2_1
					if(lAllUserRole.contains(roleOsoba_merytoryczna))
					{
						//ID_3
						if(lAllUserRole.contains(roleOsoba_dzielaca))
						{
							Akc_pobrania = "Dane uzupelnione";
							o_Osoba_merytoryczna.the_value = "";
							o_Dysponent.the_value = sDysponentId;
						}
						//ID_3_1
						else if(RoleInUserUnit(sDysponentId, "Osoba_dzielaca"))
						{
							Akc_pobrania = "Akceptacja merytoryczna";
							o_Osoba_merytoryczna.the_value = sDysponentId;
							
							//ID_4
							//dysponentem zostaje pierwsza osoba dzielaca z jednostki organizacyjnej
							
							if(getDysponentFromOU(sDysponentId) != null && !getDysponentFromOU(sDysponentId).isEmpty())
							{
								o_Dysponent.the_value = getDysponentFromOU(sDysponentId).get(0);
							}
							else
							{
								o_Dysponent.the_value = "";
							}
						}
						//ID_3_2
						else
						{
							Akc_pobrania = "Akceptacja merytoryczna";
							o_Osoba_merytoryczna.the_value = sDysponentId;
							o_Dysponent.the_value = "";
						}
					}
					//ID_2_2
					else if(lAllUserRole.contains(roleOsoba_dzielaca))
					{
						Akc_pobrania = "Dane uzupelnione";
						o_Osoba_merytoryczna.the_value = "";
						o_Dysponent.the_value = sDysponentId;
					}
				}
				else
				{
					// A dysponent with no roles under either name leaves the data to be completed
					// by hand.
					Akc_pobrania = "Do uzupelnienia";
				}
			}
			}
			String strKonto = "";
			String strSubkonto = "";
			String strProjekt = "";
			String strMPK="";
			String strKwota = "";
			String strProc = "";
			
			/** Wypelnienie tablicy danymi**/
			for(int x=0; x<Konto.size(); x++)
			{
				if(x==0)
				{
					strKonto = Konto.get(x);
					strSubkonto = SubKonto.get(x);
					strProjekt = Projekt.get(x);
					strMPK = MPK.get(x);
					
					// Spaces are removed as well as dots, so "1 234,50" also becomes "1234.50";
					// strKwota keeps this normalized form.
					strKwota = Kwota.get(x).toString().replaceAll(" ", "");
					strKwota = strKwota.replaceAll("[.]","" );
					strKwota = strKwota.replaceAll(",",".");
					double dKwota = Double.parseDouble(strKwota);
					strProc = Procent(dKwota_netto, dKwota);
				}
				else
				{
					String sKwota = "";
					sKwota = Kwota.get(x).toString().replaceAll(" ", "");
					sKwota = sKwota.replaceAll("[.]","" );
					sKwota = sKwota.replaceAll(",",".");
					double dKwota = Double.parseDouble(sKwota);
					strKonto = strKonto+";"+Konto.get(x);
					strProjekt = strProjekt+";"+Projekt.get(x);
					strMPK = strMPK+";"+MPK.get(x);
					strKwota += ";"+sKwota;
					strProc = strProc+";"+Procent(dKwota_netto, dKwota);
					strSubkonto = strSubkonto+";"+SubKonto.get(x);
				}
			}
		
			//ZAPISUJE DANE DO WORKFLOW ONE
			if(field.get("Voucher2").toString().compareToIgnoreCase("")==0)
			{
				o_Numery_voucherow.the_value = field.get("Voucher1");
			}
			else
			{
				o_Numery_voucherow.the_value = field.get("Voucher1")+","+field.get("Voucher2");
			}
			o_Nr_faktury.the_value = field.get("InvNo");
			o_Dostawca.the_value = field.get("VendName");
			o_Kod_dostawcy.the_value = field.get("VendID");
			o_Nip.the_value = field.get("VendNIP");
			o_Adres.the_value = field.get("VendStreet");
			o_Miasto.the_value = field.get("VendCity");
			o_Waluta.the_value = field.get("Curr");
			// Dates go from "dd/mm/yy" to "20yy-mm-dd" via ConvertDate.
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
			// The file name is appended with no separator, so WorkingDirectory has to end with
			// one; an unreadable file yields "".
			o_Konto_list.the_value = GetDataFromFile(WorkingDirectory+"Konta.txt");
			o_mpk_list.the_value = GetDataFromFile(WorkingDirectory+"MPK.txt");
			o_SubKonto_list.the_value = GetDataFromFile(WorkingDirectory+"SubKonto.txt");
			o_projekt_list.the_value = GetDataFromFile(WorkingDirectory+"Projekt.txt");
			// Written only after all other header outputs, so a failure earlier leaves the catch
			// value "Do uzupelnienia".
			o_Akc_pobrania.the_value = Akc_pobrania;
			log.debug("DysponentId:"+sDysponentId);
			// Only the first unit of the dysponent supplies the department name; a dysponent in no
			// unit gives none.
			List<OrganizationalUnit> units = GetUserUnitId(sDysponentId);
			OrganizationalUnit ou = units.isEmpty() ? null : units.get(0);
			if(ou != null)
			{
				log.debug("name:"+ou.getName());
				log.debug("symbol:"+ou.getSymbol());
				o_Dzial_dysponenta.the_value = ou.getName();
			}
			else
			{
				log.debug("ou is null");
			}
		} catch (Exception e) {
			// Reached on any failure in parsing, role lookup or output; parameters already written
			// are not cleared.
			log.error(e.getMessage(), e);
			o_Akc_pobrania.the_value = "Do uzupelnienia";
		}
		return;
	}
	/**
	 * Share of dKwota in the net amount, truncated toward zero to two decimals. For example, net
	 * 1000 and amount 333.339 give "33.33", and net 100 and amount 29 give "29.0". Returns null
	 * when the net amount is 0.
	 */
	public static String Procent(double dKwota_netto , double dKwota)
	{
		if(dKwota_netto != 0)
		{
		
			// Truncation also goes toward zero for negative amounts: -333.339 of 1000 gives
			// -33.33.
			double dProcent = BigDecimal.valueOf(dKwota).multiply(BigDecimal.valueOf(100))
					.divide(BigDecimal.valueOf(dKwota_netto), 2, RoundingMode.DOWN).doubleValue();
			return String.valueOf(dProcent);
		}
		return null;
	}
	/**
	 * Turns "05/03/24" into "2024-03-05"; text without "/" is returned unchanged, a two-part date
	 * like "05/03" fails on index 2 and is returned unchanged by the catch. A null argument throws
	 * at split, before the try.
	 */
	public static String ConvertDate(String Date)
	{
		String[] DateTab = Date.split("/");
		try
		{
			if(DateTab.length>1)
			{
				log.debug("dobra data");
				return "20"+DateTab[2]+"-"+DateTab[1]+"-"+DateTab[0];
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
	
	public static String GetDataFromFile(String FilePath)
	{
		String sData = "";
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(FilePath));
			String line = "";
			// The first line is read and discarded; only later lines are kept, each followed by
			// "\n", so "header\nA\nB" gives "A\nB\n".
			line = br.readLine();
			while ((line = br.readLine()) != null) 
			{
				sData += line + "\n";
			}
			log.debug(sData);
			return sData;
		} catch (Exception e) {
			// A missing or unreadable file gives "" instead of an exception.
			log.debug("Blad przy odczycie z pliku GetDataFromFile" +" : "+ FilePath);
			return "";
		}
		finally
		{
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
				log.error("Blad przy zamykaniu strumienia : " + e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Zwraca jednostki organizacyjne uzytkownika {@code userId}
	 */
	public static List<OrganizationalUnit> GetUserUnitId(String userId) {

		OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
		return ouf.findByUserName(userId);
	}
	
	/** SPRAWDZA CZY KTORYS UZYTKOWNIK Z JEDNOSTKI ORGANIZACYJNEJ UZYTKOWNIKA MA ROLE** */
	public static boolean RoleInUserUnit(String UserId , String roleId)
	{
		try {
			// Only the first unit of the user is searched, and its toString is used as the unit
			// id; a user in no unit throws at get(0) and the method returns false.
			String orgUnitId = GetUserUnitId(UserId).get(0).toString();
			UserFinder userFinder = FinderFactory.getUserFinder();
			List<User> users = userFinder.findByOU(orgUnitId);
	
			RoleService roleService = ServiceFactory.getRoleService();
			Role role = roleService.getRole("FarmFrites", "ObFaktury", roleId);
			
			for (User user : users) {
				// Stops at the first member holding the role; the user is also a unit member, but
				// execute only calls this after the user is known to lack Osoba_dzielaca.
				if(roleService.doesUserHasRole(user.getUserName(), role.getId())){
					return true;
				}
			}
		return false;
		} catch (Exception e) {
			log.debug(e.getMessage(),e);
			return false;
		}
	}
	
	/** pobiera wszystkich dysponentów z jednostki organizacyjnej wskazanego uzytkownika **/
	public static ArrayList<String> getDysponentFromOU(String userInOrgUnit)
	{
		try {
			// Same first-unit lookup as RoleInUserUnit; any failure, including no unit, returns
			// null instead of a list.
			String orgUnitId = GetUserUnitId(userInOrgUnit).get(0).toString();
			UserFinder userFinder = FinderFactory.getUserFinder();
			List<User> users = userFinder.findByOU(orgUnitId);
			ArrayList<String> DysponentsInOU = new ArrayList<String>();
			RoleService roleService = ServiceFactory.getRoleService();
			Role role = roleService.getRole("FarmFrites", "ObFaktury", "Osoba_dzielaca");
												
			for (User user : users) {
				if(roleService.doesUserHasRole(user.getUserName(), role.getId())){
					DysponentsInOU.add(user.getUserName());
				}
			}
			return DysponentsInOU;
		} catch (Exception e) {
			log.debug(e.getMessage(),e);
		}
		return null;
	}

}
