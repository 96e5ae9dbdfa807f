/*
 * Serves the invoice process's form with lookups and calculations over HTTP, each answering JSON
 * or plain text. Exchange rates and the default VAT rate come from native SQL through the SQL
 * finder, duplicate checks from process indexes, the initiator's unit from the user service, and
 * decree lines from a stored procedure run by the CUF query executor. Permission checks answer the
 * strings TRUE or FALSE from the user's roles in the invoice process. The handlers share no state;
 * each fetches its finder or service from a factory on every call.
 */
package com.valdador.pwfl.servlet.extension.P0066.invoices;

import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *	Kontroler obsługujący Proces Faktur: przeliczenia, dekretację i sprawdzanie uprawnień.
 **/
@Controller
@RequestMapping(value="/custom/invoices")
public class InvoicesController {
	public static Logger log = Logger.getLogger(InvoicesController.class);
	
	/**
	 * Answers the first matching rate row, a map with the key rate, or an empty map when no row
	 * matches.
	 */
	@RequestMapping(value = "getKursWaluty")
	public @ResponseBody Map<String, Object> getKursWaluty(@RequestParam String waluta, @RequestParam String data_kursu)
	{
		log.debug("waluta: "+waluta +" data kursu: "+data_kursu);
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		String safeWaluta = waluta.replace("'", "''");
		String safeDataKursu = data_kursu.replace("'", "''");
		// A row matches when its code contains the currency and its date falls at noon or midnight
		// of the given day, so data_kursu is expected as the date part alone.
		builder.setQuery("SELECT rate FROM pm_cuf_currencyExchangeRate WHERE code like '%"+safeWaluta+"%' AND (date = '"+safeDataKursu+" 12:00:00' OR date ='"+safeDataKursu+" 00:00:00')");
		// Reading rate as a string hands the client the database's number as text.
		builder.addScalar("rate", StandardBasicTypes.STRING);
		List<Map<String,Object>> data = finder.find(builder);
		if(data.isEmpty())
		{
			return new HashMap<String, Object>();
		}
		// Only the first row is answered when several match; the query sets no order.
		return data.get(0);
	}
	
	/**
	 * Answers response TRUE when another process has the same numer_dokumentu,
	 * data_wystawienia_dokumentu and nip_wystawcy index values, else FALSE.
	 */
	@RequestMapping(value = "checkIfDuplicates")
	public @ResponseBody Map<String, Object> checkDuplicates(@RequestParam String numerDokumentu, @RequestParam String dataWystawieniaDokumentu, @RequestParam String nipWystawcy, @RequestParam String processId)
	{
		log.debug("checkIfDuplicates");
		Map<String, Object> response = new HashMap<String, Object>();
		
		ProcessFinder pf = FinderFactory.getProcessFinder();
		// finds processes with specified identifiers
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("numer_dokumentu", numerDokumentu);
		indexes.put("data_wystawienia_dokumentu", dataWystawieniaDokumentu);
		indexes.put("nip_wystawcy", nipWystawcy);
		// The index values are matched only among processes of the definition proces_faktur.
		List<String> processes = pf.findProcessIdsByIndexes("proces_faktur", indexes);
		if(processes==null || processes.size()==0)
		{
			response.put("response", "FALSE");
		} else {
			// A single match that is the asking process itself is no duplicate: a match list of
			// just processId gives FALSE, while two matches, or one other process, give TRUE.
			if(processes.size()==1 && processes.get(0).equals(processId))
			{
				response.put("response", "FALSE");
			} else {
				response.put("response", "TRUE");
			}
		}
		
		return response;
	}
	
	/**
	 * Answers the name and symbol of the organizational unit of one of the initiator's positions,
	 * or an empty map when the initiator holds none.
	 */
	@RequestMapping(value = "getClientNameAndNip")
	public @ResponseBody Map<String, Object> getClientNameAndNip(@RequestParam String initiator)
	{
		log.debug("setClientNameAndNip");
		Map<String, Object> response = new HashMap<String, Object>();
		
		UserService userService = ServiceFactory.getUserService();
		// Asks for the positions and their organizational units along with the user, the data read
		// below.
		User user = userService.getUser(initiator, new String[] {"positions", "positions.organizationalUnit"});
		Set<Position> pos = user.getPositions();
		if(pos.isEmpty())
		{
			return response;
		}
		// With several positions, the set's iteration order decides which unit is answered.
		Position p = pos.iterator().next();
		String ouName = p.getOrganizationalUnit().getName();
		String ouSymbol = p.getOrganizationalUnit().getSymbol();
		
		
		response.put("name", ouName);
		response.put("symbol", ouSymbol);
		
			
		return response;
	}
	
	/**
	 * Runs the accounting automat procedure for the amounts and the four wyroznik values and
	 * answers its rows, adding amounts converted by the exchange rate when one is given.
	 */
	@RequestMapping(value = "decree")
	public @ResponseBody List<Map<String, Object>> runAutoBook(@RequestParam String id_automatu, @RequestParam String id_stawki_vat, @RequestParam String kwota_netto, @RequestParam String kwota_vat, @RequestParam String kwota_brutto, @RequestParam String wyroznik_1, @RequestParam String wyroznik_2, @RequestParam String wyroznik_3, @RequestParam String wyroznik_4, @RequestParam String kurs_waluty)
	{
		log.debug("decree SERVLET wyroznik_1: "+wyroznik_1+" wyroznik_2: "+wyroznik_2+" wyroznik_3: "+wyroznik_3+" wyroznik_4: "+wyroznik_4+" id_automatu: "+id_automatu+" stawka_vat: "+id_stawki_vat);
		
		SelectQuery query = new SelectQuery();
	    query.setQuery("exec wapro_dev.dbo.WAapi_p_fk_automat_vat :@id_automatu, :@id_stawki_vat, :@kwota_netto, :@kwota_vat, :@kwota_brutto,:@wyroznik_1, :@wyroznik_2, :@wyroznik_3, :@wyroznik_4 ");
        // Ids parse as integers and amounts as doubles; a value that does not parse throws
        // NumberFormatException before the query runs.
        query.addParameter(new ParamValue("@id_automatu", Integer.parseInt(id_automatu), SqlTypes.INTEGER));
        query.addParameter(new ParamValue("@id_stawki_vat", Integer.parseInt(id_stawki_vat), SqlTypes.INTEGER));
        query.addParameter(new ParamValue("@kwota_netto", Double.parseDouble(kwota_netto), SqlTypes.DOUBLE));
        query.addParameter(new ParamValue("@kwota_vat", Double.parseDouble(kwota_vat), SqlTypes.DOUBLE));
        query.addParameter(new ParamValue("@kwota_brutto", Double.parseDouble(kwota_brutto), SqlTypes.DOUBLE));
        query.addParameter(new ParamValue("@wyroznik_1", wyroznik_1, SqlTypes.STRING));
        query.addParameter(new ParamValue("@wyroznik_2", wyroznik_2, SqlTypes.STRING));
        query.addParameter(new ParamValue("@wyroznik_3", wyroznik_3, SqlTypes.STRING));
        query.addParameter(new ParamValue("@wyroznik_4", wyroznik_4, SqlTypes.STRING));
		QueryExecutor executor = CufComponentFactory.getQueryExecutor();
		List<Map<String, Object>> response =  executor.list(query);
		// Only the exact strings 1.00 and 0.00 mean no conversion; any other text, even 1 or 1.0,
		// converts.
		if(!kurs_waluty.equals("1.00") && !kurs_waluty.equals("0.00"))
		{
			for (Map<String, Object> row : response) {
				if(row.get("kwota_wn") != null)
				{
					// kwota_wn must come back as a BigDecimal; for example 100.00 at rate 4.25
					// gives 425.0, stored as kwota_wn_w_pln after Tools.round2.
					double kwotaWnwPln = ((BigDecimal) row.get("kwota_wn")).doubleValue() * Tools.toDouble(kurs_waluty);
					kwotaWnwPln = Tools.round2(kwotaWnwPln);
					row.put("kwota_wn_w_pln", kwotaWnwPln);
				}
				// A row without one amount side gets no converted value for that side.
				if(row.get("kwota_ma") != null)
				{
					double kwotaMawPln = ((BigDecimal) row.get("kwota_ma")).doubleValue() * Tools.toDouble(kurs_waluty);
					kwotaMawPln = Tools.round2(kwotaMawPln);
					row.put("kwota_ma_w_pln", kwotaMawPln);
				}
		    }			
		}
	    
		return response;
	}
	
	/**
	 * Answers the id and value of the active VAT rate named 23%, taken from the first row the
	 * query returns.
	 */
	@RequestMapping(value = "setDefaultVat")
	public @ResponseBody Map<String, Object> setDefaultVat()
	{
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		// str turns the rate value into text in the database, and the scalars read id_stawki as
		// integer and wartosc as string.
		builder.setQuery("SELECT id_stawki, str(wartosc) AS wartosc FROM WAPRO_DEV.dbo.VAT_STAWKI WHERE nazwa='23%' AND czy_aktywna=1");
		builder.addScalar("wartosc", StandardBasicTypes.STRING);
		builder.addScalar("id_stawki", StandardBasicTypes.INTEGER);
		List<Map<String,Object>> data = finder.find(builder);
		return data.get(0);
	}
	
	/**
	 * Builds a binder label clientId/year/month/docCategory from the current date on the server
	 * clock.
	 */
	@RequestMapping(value = "setBinderLabel")
	public @ResponseBody String setBinderLabel(@RequestParam String clientId, @RequestParam String docCategory)
	{
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar months count from 0, hence +1; the month is not padded, so March gives 3.
		int month = now.get(Calendar.MONTH) + 1;
		return clientId+"/"+String.valueOf(year)+"/"+String.valueOf(month)+"/"+docCategory;
	}
	
	/**
	 * Answers TRUE when the login holds any of six roles of the proces_faktur process in o24, else
	 * FALSE; all six roles are looked up before any check.
	 */
	@RequestMapping(value = "checkPermToComments")
	public @ResponseBody String checkPermToComments(@RequestParam String login)
	{
		RoleService roleService = ServiceFactory.getRoleService();
		Long role1 = roleService.getRole("o24","proces_faktur", "o24___akceptujacy_dekret").getId();
		Long role2 = roleService.getRole("o24","proces_faktur", "o24___interpretujacy_dane_faktury").getId();
		Long role3 = roleService.getRole("o24","proces_faktur", "o24___ksiegujacy_fakture").getId();
		Long role4 = roleService.getRole("o24","proces_faktur", "o24___ksiegowa_opiekun").getId();
		Long role5 = roleService.getRole("o24","proces_faktur", "o24___potwierdzajacy_anulowanie_faktury").getId();
		Long role6 = roleService.getRole("o24","proces_faktur", "o24___weryfikujacy_fakture").getId();
		
		// Roles are checked in this order, and the first one held ends the check.
		if(roleService.doesUserHasRole(login, role1))
		{
			return "TRUE";
		}
		if(roleService.doesUserHasRole(login, role2))
		{
			return "TRUE";
		}
		if(roleService.doesUserHasRole(login, role3))
		{
			return "TRUE";
		}
		if(roleService.doesUserHasRole(login, role4))
		{
			return "TRUE";
		}
		if(roleService.doesUserHasRole(login, role5))
		{
			return "TRUE";
		}
		if(roleService.doesUserHasRole(login, role6))
		{
			return "TRUE";
		}
		
		return "FALSE";
	}
	/**
	 * Only the booking role, o24___ksiegujacy_fakture, answers TRUE here.
	 */
	@RequestMapping(value = "checkPermToBook")
	public @ResponseBody String checkPermToBook(@RequestParam String login)
	{
		RoleService roleService = ServiceFactory.getRoleService();
		Long role = roleService.getRole("o24","proces_faktur", "o24___ksiegujacy_fakture").getId();
		
		if(roleService.doesUserHasRole(login, role))
		{
			return "TRUE";
		}
		
		return "FALSE";
	}
}
