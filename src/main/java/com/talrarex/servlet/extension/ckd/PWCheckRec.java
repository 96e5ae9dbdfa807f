/*
 * Decides whether a return dossier, looked up by nr_bonu or nr_odbioru for a store, may be
 * registered or reopened, and answers a POST to /pw_check_rec/get_data with success, status,
 * message and reopen. The store symbol is mapped to a numeric store through SklepyDao, and the
 * local ReturnTable is searched through ReturnTableDao. When no local record exists,
 * IPAO_WServices.get_rec is asked instead. For an existing dossier, the answer also depends on
 * pending Oracle exports of its invoice and on the logged-in user's role.
 */
package com.talrarex.servlet.extension.ckd;

import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.talrarex.util.extension.P0015.ckd_pw.data.ReturnTable;
import com.talrarex.util.extension.P0015.ckd_pw.data.dao.ReturnTableDao;
import com.valdador.plugin.lm.DirectDB.copyInitData.Sklepy;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.SklepyDao;
import com.valdador.plugin.lm.util.extension.P0015.ckd_pw.PWTools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/pw_check_rec")
public class PWCheckRec {
	
	public static Logger 	log = Logger.getLogger(PWCheckRec.class);
	public static SQLFinder finder = FinderFactory.getSQLFinder(); 
	
	@Autowired
	private ReturnTableDao returnTableDao;
	
	@Autowired
	private SklepyDao sklepyDao;

	@Autowired
	private PWTools pwToolsService;
	
	@RequestMapping(value = "/get_data", method = RequestMethod.POST)
	@ResponseBody
	public synchronized Map<String, Object> getPwCheckRec(
			@RequestParam("processid") String sProcessId,
			@RequestParam("activityid") String sActivityid,
			@RequestParam("sklep") String sSklep,
			@RequestParam("nr_bonu") String sNrBonu,
			@RequestParam("nr_odbioru") String sNrOdbioru,
			@RequestParam("user") String sUser
			) {
		log.trace("** CKD ** PWCheckRec ");
		boolean bSuccess = true;
		String answerMessage = "ok";
		int iStatus = 0;
		boolean reopen = false;
		Map<String, Object> data = new HashMap<String, Object>();
		try {
			log.info("** CKD ** PWCheckRec process "+sProcessId+", sklep "+sSklep+", nr_bonu "+sNrBonu+", nr_bonu "+sNrOdbioru);
			
			if( sSklep == null || sSklep.isEmpty() ){
				throw new Exception("Brak numeru sklepu");
			}
			if( (sNrBonu == null || sNrBonu.isEmpty()) && (sNrOdbioru == null || sNrOdbioru.isEmpty()) ){
				throw new Exception("Nie podano nr bonu i nr odbioru");
			}
			
			// The store parameter may carry a label after the symbol. For "S01 - Name" the split
			// keeps "S01", and without " - " the whole value is used.
			String sSymbol = sSklep.split(" - ")[0];
			Sklepy shop = sklepyDao.getSklepBySymbol(sSymbol);
			
			// If no shop matches the symbol, or its ckd value is not numeric, the exception thrown
			// here ends the request with success false.
			final int store_no = Integer.valueOf(shop.getCkd());
			
			ReturnTable doss = null;
			// When both numbers are given, only nr_bonu is used for the local lookup.
			if(sNrBonu != null && !sNrBonu.isEmpty() ){
			//jesli podano numer bonu tez go sprawdza w tabeli, w innym przypadku pobiera dane z BO na podstawie podanego numeru bonu
				log.debug("** CKD ** PWCheckRec sprawdzanie po nr bonu "+sNrBonu);
				doss = returnTableDao.getIfExistsByNrBonuAndSklep(sNrBonu, store_no);
			} else if (sNrOdbioru != null && !sNrOdbioru.isEmpty() ){
				log.debug("** CKD ** PWCheckRec sprawdzanie po nr odbioru "+sNrOdbioru);
				doss = returnTableDao.getIfExistsByNrOdbioruAndSklep(sNrOdbioru, store_no);
			} else {
				throw new Exception("Jeden z indeksów nr bonu bądź nr odbioru musi być podany");
			}
			
			// With no local record, the outcome comes from the external service, which is queried
			// by nr_bonu alone. A request carrying only nr_odbioru therefore stops here with an
			// exception.
			if(doss == null){
				log.debug("** CKD ** PWCheckRec brak dossier w SOD integracja z BO");
				//dossier nie istnieje w naszej bazie - sprawdzam BO
				//jeszcze sprawdzam czy wypelniony numer bonu, jesli tak sprawdzam czy istnieje
				if(sNrBonu == null || sNrBonu.isEmpty()) {
					//nie wypełniony nr bonu
					throw new Exception("Brak zwrotu w SOD, proszę podać nr bonu/zamówienia w celu pobrania danych z BO.");
				}
				
				JSONObject dossierJSON = IPAO_WServices.get_rec(store_no, sNrBonu);
				if(dossierJSON != null){
					log.info("** CKD ** PWCheckRec dossier istnieje w BO "+JsonValues.asString(dossierJSON, "status"));
					// Status 2 pairs with a question to the user, and status 0 with a message that
					// the data is wrong.
					iStatus = 2;
					answerMessage = "Czy chcesz zarejestrować nowe dossier?";
				} else {
					log.info("** CKD ** PWCheckRec brak dossier w BO");
					iStatus = 0;
					answerMessage = "Wprowadzono błędne dane. Zweryfikuj ich poprawność.";
				}
			} else {
				log.info("** CKD ** PWCheckRec odnaleziono dossier w SOD, sprawdzam czy jest uruchomione: "+doss.isSod_open());
				//dossier istnieje w naszej bazie, sprawdzam flagę w tabeli
				if (doss.isSod_open()){
					answerMessage = "Dossier aktualnie przetwarzane w innym procesie.";
				} else {
				// jesli nie jest uruchomione sprawdzam status z tabeli
					String Original_processid = doss.getOriginal_processid();
					ProcessService processService = ServiceFactory.getProcessService();					
					// The invoice number is read from the context of the process that first
					// handled the dossier. If that context has no nr_faktury, the query parameter
					// below is null.
					Map<String, Object> ContextMap = processService.getProcessContext(Original_processid);
					
					String nr_faktury = (String) ContextMap.get("nr_faktury");
					log.info("** CKD ** PWCheckRec Nr faktury: "+nr_faktury);
					
					String queryString="SELECT * FROM pm_cast_send_to_oracle WHERE document_id= :textcol_documentId and category='WFPW' ";
					SQLBuilder builder = new SQLBuilder();
					builder.setQuery(queryString);
					builder.setParameter("textcol_documentId", nr_faktury);
					List<Map<String, Object>> dane = finder.find(builder );
					// Any row for this invoice in category WFPW refuses reopening with status 0
					// and reopen false.
					if(dane.size()>0){
						answerMessage = "Zablokowana możliwości ponownego otwarcia procesu - faktura oczekuje na eksport do Oracle.";
					} else {
						// From here on reopen is true, even when the role checks below refuse; in
						// that case status stays 0.
						reopen = true;
						log.info("** CKD ** PWCheckRec statusu dossier: "+doss.getStatus_dossier()+" faktura do anulacji: "+doss.isFaktura_do_anulacji());
						
						// Statuses are compared case-insensitively against three closed constants
						// from PWTools. Each closed case checks a role matching ckd_ksiegowa_s%
						// for the logged-in user and the full store parameter, and gives status 2
						// only when the role is present.
						if (doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed_fv) == 0){
							boolean has_role = PWTools.hasUserRole("ckd_ksiegowa_s%", SessionUtils.getLoggedUserName(), sSklep);
							log.info("** CKD ** PWCheckRec uzytkownik ma role ckd_ksiegowa_s: "+has_role);
							
							// For an invoiced dossier, faktura_do_anulacji selects the message:
							// cancelling the issued invoice, or continuing after a cancelled one.
							if( doss.isFaktura_do_anulacji() ) {
								if(has_role){
									iStatus = 2;
									answerMessage = "Możliwe jest jedynie anulowanie wystawionej faktury. Czy chcesz kontynuować?";
								}
								else {
									answerMessage = "Brak uprawnień do anulacji faktury";
								}
							}
							else {							
								if(has_role){
									iStatus = 2;
									answerMessage = "Faktura została anulowana czy chcesz kontynuować?";
								}
								else {							
									answerMessage = "Brak uprawnień do aktualizacji dossier po anulowaniu faktury";	
								}
							}
						} else if (doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed_ls) == 0){
							boolean has_role = PWTools.hasUserRole("ckd_ksiegowa_s%", SessionUtils.getLoggedUserName(), sSklep);
							log.info("** CKD ** PWCheckRec uzytkownik ma role ckd_ksiegowa_s: "+has_role);					
							if(has_role){
								iStatus = 2;
								answerMessage = "Dla dossier wysłano LS. Czy chcesz kontynuować? ";
							} else {
								answerMessage = "Wystawiono LS, brak uprawnień do aktualizacji";
							}
						} else if (doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed) == 0){
							boolean has_role = PWTools.hasUserRole("ckd_ksiegowa_s%", SessionUtils.getLoggedUserName(), sSklep);
							log.info("** CKD ** PWCheckRec uzytkownik ma role ckd_ksiegowa_s: "+has_role);
							if (has_role){
								iStatus = 2;
								answerMessage = "Dossier ma status Zamkniete czy chcesz kontynuować?";
							} else{
								answerMessage = "Brak uprawnień do wywołania dossier";
							}								
						} else {
							// Any status other than the three closed ones lets the dossier proceed
							// with status 1.
							iStatus = 1;
							answerMessage = "ok";
						}
					}
				}
			}			
		} 	catch(Exception e) {
			log.error("** CKD ** Blad pobierania danych dossier w procesie "+sProcessId+" :"+e.getMessage(), e);
			// The exception text is appended to the message shown to the caller.
			answerMessage = "Nie można pobrać danych dla wskazanego nr, komunikat: "+e.getMessage();
			bSuccess = false;

		} finally {
			// The four keys are written in finally, so every path, including exceptions, returns a
			// map with the same keys.
			data.put("success", bSuccess);
			data.put("status", iStatus);
			data.put("message", answerMessage);
			data.put("reopen", reopen);
		}
		
		
		return data;
	}

}
