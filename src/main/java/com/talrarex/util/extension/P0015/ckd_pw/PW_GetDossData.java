/*
 * Loads or creates a return dossier for a workflow process and fills the process context from it.
 * The shop and the receipt or pickup number come from the process context, and the ReturnTable row
 * is looked up by the shop's store number. With no row, the record is fetched from IPAO_WServices
 * by receipt number and enriched with registration and supplier data, and a new open row is built.
 * With a row, the context of the process that last updated it is merged in, and then either an
 * invoice cancellation or a plain update is prepared. The context is saved to the activity and the
 * process before the row is inserted or updated, and any exception is logged, noted on the
 * activity and rethrown.
 */
package com.talrarex.util.extension.P0015.ckd_pw;

import com.talrarex.util.extension.P0015.Functions;
import com.talrarex.util.extension.P0015.OUMethods.OUData;
import com.talrarex.util.extension.P0015.ckd.CKDTools;
import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.talrarex.util.extension.P0015.ckd_pw.data.ReturnTable;
import com.talrarex.util.extension.P0015.ckd_pw.data.dao.ReturnTableDao;
import com.valdador.lm.categories.Categories;
import com.valdador.plugin.lm.DirectDB.copyInitData.Addresses;
import com.valdador.plugin.lm.DirectDB.copyInitData.Sklepy;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.AddressesDao;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.SklepyDao;
import com.valdador.plugin.lm.util.extension.P0015.ckd_pw.PWTools;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class PW_GetDossData {
    public static Logger log = Logger.getLogger(PW_GetDossData.class);

	/**
	 * Injected collaborators: the DAOs resolve shops, addresses and the ReturnTable control rows,
	 * and the services read and write process and activity contexts.
	 */
	@Autowired
	private SklepyDao sklepyDao;
	@Autowired
	private AddressesDao addressesDao;
	@Autowired
	private PWTools pwToolsService;
	@Autowired
	private ReturnTableDao returnTableDao;
	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityService activityService;

	/**
	 * Registers the application under the given id, with message keys for name and description,
	 * the client category and an icon.
	 */
	@Define
	public void definition( ApplicationDefinitionBuilder builder ) {
		builder.id("pw_get_doss_data-app")
				.name("pw_get_doss_data-app.name")
				.description("pw_get_doss_data-app.desc")
				.category(Categories.CLIENT)
				.icon(SilkIconPack.APPLICATION);
	}

	/**
	 * Synchronized, so calls on the same instance run one at a time; the lookup and the later
	 * insert or update of the row therefore cannot interleave within this instance.
	 */
	public synchronized void execute( ApplicationContext applicationContext, ActivityContextMap activityContext) throws ClassNotFoundException, Exception {
		String sProcessId = applicationContext.getProcessId();
		String sActivityId = applicationContext.getActivityId();
		Map<String, Object> contextMap = new HashMap<String, Object>();
    	log.info("PW_GetDossData - processid: "+sProcessId+", activityid: "+sActivityId);
		try{
			// Replaces the empty map created above; every later put or merge edits this map, which
			// is written back at the end.
			contextMap = processService.getProcessContext(sProcessId);

			String sSklep = (String) contextMap.get("sklep");
			String sNrBonu = (String) contextMap.get("nr_bonu_wyjsciazamowienia");
			String sNrOdbioru = (String) contextMap.get("nr_odbioru");
			String sUser = (String) contextMap.get("uzytkownik_uruchamiajacy");
			
			log.info("** CKD ** PW_GetDossData process "+sProcessId+", sklep "+sSklep+", nr_bonu "+sNrBonu+", nr_odbioru "+sNrOdbioru);

			if (sSklep== null || sSklep.isEmpty()) {
				throw new Exception("Brak numeru sklepu");
			}
			// At least one of the two numbers is required; when both are given, the receipt number
			// is used for the lookup below.
			if ((sNrBonu == null || sNrBonu.isEmpty()) && (sNrOdbioru == null || sNrOdbioru.isEmpty())) {
				throw new Exception("Nie podano nr bonu i nr odbioru");
			}
			// Keeps the text before the first " - ", so a value "A1 - Name" gives symbol "A1".
			String sSymbol = sSklep.split(" - ")[0];
			Sklepy shop = sklepyDao.getSklepBySymbol(sSymbol);
			int store_no = Integer.valueOf(shop.getCkd());
			boolean to_add = false;
			boolean to_update = true;
			ReturnTable doss = null;
			if (sNrBonu != null && !sNrBonu.isEmpty()) {
				log.debug("** CKD ** PW_GetDossData sprawdzanie po nr bonu "+sNrBonu);
				doss = returnTableDao.getIfExistsByNrBonuAndSklep(sNrBonu, store_no);
			} else if (sNrOdbioru != null && !sNrOdbioru.isEmpty()) {
				log.debug("** CKD ** PW_GetDossData sprawdzanie po nr odbioru "+sNrOdbioru);
				doss = returnTableDao.getIfExistsByNrOdbioruAndSklep(sNrOdbioru, store_no);
			} else {
				throw new Exception("Jeden z indeksów nr bonu bądź nr odbioru musi być podany");
			}

			// Dossier nie istnieje, więc wprowadzamy nowe dane, tworzymy DOSSIER
			// razem z unikalnym id
			if (doss == null) {
				log.debug("** CKD ** PW_GetDossData brak dossier w SOD integracja z BO");
				// A new dossier can only be created from a receipt number; a pickup number that
				// matches no row ends in the exception below.
				if (sNrBonu != null && !sNrBonu.isEmpty()) {
					JSONObject dossierJSON = IPAO_WServices.get_rec(store_no, sNrBonu);
					// A null reply from the service is treated as bad input and aborts the whole
					// call.
					if (dossierJSON == null) {
						throw new Exception("Wprowadzono błędne dane. Zweryfikuj ich poprawność.");
					}
					log.debug("** CKD ** PW_GetDossData dossier istnieje w BO rejestracja nowego dossier ");
					Date dDataRej = new Date();
					Map<String, Object> ws_data = this.pwToolsService.translateDoss(dossierJSON);
					// The result is merged into the context, so keys it returns overwrite values
					// already in the process context.
					contextMap.putAll(PWTools.setAddictionalAmounds(contextMap, ws_data));

					//osoba rejestrująca zwrot
					contextMap.put("store_no", String.valueOf(store_no));
					contextMap.put("osoba_rejestrujaca", sUser);
					// Stored as a text date, e.g. "2024-03-05" style, not as a Date object.
					contextMap.put("data_rejestracji", Functions.getDate(dDataRej, "yyyy-MM-dd"));
					// generujemy numer rejestracji (id rejestracji)
					String sIdPW = PWTools.getIdRec(sSklep);
					log.debug("** CKD ** PW_GetDossData nadano id rejestracji "+sIdPW);
					contextMap.put("id_rejestracji", sIdPW);
					contextMap.put("rodzaj_rejestracji", "Rejestracja");
					contextMap.put("status", "W DPT");

					// Copies whatever data_waloryzacji holds after the merge above, which is null
					// when that key was not supplied.
					contextMap.put("data_fizycznego_odbioru_przez_dostawce", contextMap.get("data_waloryzacji"));

					// inicjujemy zadanie DPT i pobieramy adres dla CKD
					contextMap.put("lista_dpt", sUser);

					Addresses adres_centrum_ksie = addressesDao.getAddressesByLocalization(String.valueOf(store_no));
					if (adres_centrum_ksie != null) {
						contextMap.put("adres_centrum_ksiegowego", adres_centrum_ksie.getAddress_ck());
					}

					//pobieranie nazwy, adresu i maila dostawcy
					log.debug("** CKD ** PW_GetDossData pobieranie danych dostawcy: "+contextMap.get("nr_dostawcy_ipao")); 
					// This parse sits outside the inner try, so a missing or non-numeric supplier
					// number aborts the call through the outer handler.
					int supplier_no = Integer.valueOf((String) contextMap.get("nr_dostawcy_ipao"));
					// Failures from here to the inner catch (null reply, missing "fourcom" or
					// "corresp", missing codfonc) are only logged, and the registration continues
					// without the remaining supplier fields.
					try {
						JSONObject jsonResult = IPAO_WServices.getSuppilerData(store_no, supplier_no);
						JSONObject fourcom = jsonResult.getJSONObject("fourcom");
						String sNazwa = JsonValues.asString(fourcom, "nomfou28");
						String sAdres = JsonValues.asString(fourcom, "ruefou");
						// The address is the street field, then a newline, then the postcode field
						// and the city field joined by a space.
						sAdres+="\n"+JsonValues.asString(fourcom, "cptfou");
						sAdres+=" "+JsonValues.asString(fourcom, "vilfou");
						String sNip = "";

						contextMap.put("dostawca_faktura", sNazwa);
						contextMap.put("aders_dostawcy_faktura", sAdres);
						contextMap.put("nip_dostawca_faktura", sNip);
						JSONArray dane_coresp = jsonResult.getJSONArray("corresp");
						String sSekretariatMail = "";
						String sZamMail = "";
						String sSupplMail = "";
						// Mail selection: the first codfonc 6 entry with a tlxfou value wins and
						// ends the loop; otherwise the last codfonc 4 value is used, and failing
						// that the last codfonc 7 value.
						for (int i=0; i<dane_coresp.length(); i++) {
							JSONObject dataJSON = dane_coresp.getJSONObject(i);

							String tlxfou = JsonValues.asString(dataJSON, "tlxfou");
							if(dataJSON.getInt("codfonc") == 6){
								if (JsonValues.hasValue(dataJSON, "tlxfou")){
									sSupplMail = tlxfou;
									break;
								}
							}
							else if(dataJSON.getInt("codfonc") == 4){
								if (JsonValues.hasValue(dataJSON, "tlxfou")){
									sSekretariatMail = tlxfou;
								}
							}
							else if(dataJSON.getInt("codfonc") == 7){
								if (JsonValues.hasValue(dataJSON, "tlxfou")){
									sZamMail = tlxfou;
								}
							}
						}
						// Fallback order: the codfonc 6 mail, then codfonc 4, then codfonc 7; if
						// none is found, an empty string is stored.
						if (sSupplMail == null || sSupplMail.isEmpty()) {
							sSupplMail = sSekretariatMail;
						}
						if (sSupplMail == null || sSupplMail.isEmpty()) {
							sSupplMail = sZamMail;
						}
						log.info("CKD_SendLS: mail pobrano:  "+sSupplMail);
						contextMap.put("mail_dostawcy", sSupplMail);
					} catch (Exception ex1) {
						log.warn("Blad pobierania danych dostawcy "+ex1.getMessage(), ex1);
					}

					log.debug("** CKD ** PW_GetDossData dodawanie wpisu do tabeli sterujacej");
					// The new row takes its numbers from the context, is marked open, is owned by
					// the starting user and records this process as both the original and the
					// updating process.
					doss = new ReturnTable();
					doss.setStore_no(store_no);
					doss.setNr_bonu_wyjscia((String) contextMap.get("nr_bonu_wyjsciazamowienia"));
					doss.setNr_odbioru((String) contextMap.get("nr_odbioru"));
					doss.setStatus_dossier("Otwarte");
					doss.setOwner(sUser);
					doss.setOriginal_processid(sProcessId);

					doss.setDate_of_record(new Date());
					doss.setId_rejestracji(sIdPW);
					// sod_open marks the dossier as held by a running process; while it is set,
					// any other process that finds this row is refused.
					doss.setSod_open(true);
					doss.setUpdated_by(sUser);
					doss.setUpdate_processid(sProcessId);
					to_add = true;
				} else{
					throw new Exception("Brak zwrotu w SOD, proszę podać nr bonu/zamówienia w celu pobrania danych z BO.");
				}

			}
			// Dossier istnieje więc należy wprowadzić tylko nowe dzialania
			else {
				log.debug("** CKD ** PW_GetDossData odnaleziono dossier w SOD AKTUALIZACJA");
				//sprawdzenie czy dane dossier nie jest w uzyciu, czyli czy w tabeli ReturnTable jest SOD_OPEN
				if (doss !=null && doss.isSod_open()){
					throw new Exception("Dossier aktualnie przetwarzane w innym procesie: "+doss.getUpdate_processid());
				}

				log.info("** CKD ** PW_GetDossData statusu dossier: "+doss.getStatus_dossier()+" faktura do anulacji: "+doss.isFaktura_do_anulacji());

				// pobieranie mapy procesu, ktory ostatnio aktualizowal dossier
				log.info("** CKD ** PW_GetDossData pobieranie mapy procesu: "+doss.getUpdate_processid());
				// Values from the process that last updated the dossier overwrite those of the
				// current process; sSklep and sUser were read earlier and keep the current process
				// values.
				Map<String, Object> originalMap = processService.getProcessContext(doss.getUpdate_processid());
				contextMap.putAll(originalMap);
				// Cancellation applies only when the status matches PWTools._closed_fv, ignoring
				// case, and the row is flagged for invoice cancellation.
				if (doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed_fv) == 0 && doss.isFaktura_do_anulacji()) {
					// ANULACJA
					log.info("** CKD ** PW_GetDossData ANULACJA faktury processid: "+doss.getUpdate_processid());
					contextMap.put("status", "W KSIE");
					contextMap.put("forma_rozliczenia", "Anulacja faktury sprzedaży");
					contextMap.put("rodzaj_rejestracji", PWTools._status_for_cancel);
					// kopiowanie numeru FV do faktury korygowanej i czyszczenie numeru faktury
		            contextMap.put("numer_faktury_korygowanej", (String) contextMap.get("nr_faktury"));
		            // Cleared only after the copy above, so the invoice number survives as the
		            // corrected invoice number.
		            contextMap.put("nr_faktury", "");
					Set<String> setListaOsob = new HashSet<String>();
					setListaOsob = OUData.getUsersForRole_Set("ckd_rejestrujacy_zwrot");
					Functions.getUsersListForLocalization(setListaOsob, sSklep);

					// inicjujemy zadanie DPT
					contextMap.put("lista_dpt", sUser);

					// pobieranie ksiegowych dla sklepu
					String sKsie = CKDTools.getKsieForShop(sSklep);
					contextMap.put("lista_ksie", sKsie);

					// odwrocenie znaku ilosci
					if(contextMap.get("ilosc_zwalo") != null&& !((String)contextMap.get("ilosc_zwalo")).isEmpty()){
						String sIlosc = "";
						String tIlosc[] = ((String)contextMap.get("ilosc_zwalo")).split(";");
						for(String sil : tIlosc){
							double il = Functions.changeStringToDouble(sil);
							il *= (-1);
							sIlosc += il+";";
						}
						// Drops the separator added after the last element.
						if(!sIlosc.isEmpty() && sIlosc.endsWith(";")){
							sIlosc = sIlosc.substring(0,sIlosc.length()-1);
						}
						contextMap.put("ilosc_zwalo", sIlosc);
					}

					// przeliczenie dodatkowych kwot
					contextMap.putAll(PWTools.setAddictionalAmounds(contextMap, contextMap));
				}
				else {
					// Pobieranie danych ponownie
					JSONObject dossierJSON = IPAO_WServices.get_rec(store_no, doss.getNr_bonu_wyjscia());
					if (dossierJSON !=  null) {
						log.debug("** CKD ** PW_GetDossData aktualizacja danych z BO ");
						Map<String, Object> ws_data = this.pwToolsService.translateDoss(dossierJSON);
						contextMap.putAll(PWTools.setAddictionalAmounds(contextMap, ws_data));
					}

					// A dossier not flagged for cancellation that carries an invoice number and
					// has a correction process is taken as re-entered after a cancellation. Its
					// documents come from the correction process. The invoice number is cleared
					// either way.
					if (doss.isFaktura_do_anulacji() == false ) {
						//sprawdzenie czy zostala ponownie wprowadzona faktura
						if (contextMap.get("nr_faktury") != null && !contextMap.get("nr_faktury").toString().isEmpty()
								&& doss.getKorekta_processid() != null && !doss.getKorekta_processid().toString().isEmpty()) {
							log.debug("Aktualizacja procesu po anulacji faktury");
							//kopiowanie zalacznikow i dokumentow z procesu korekty
							Map<String, Object> corrMap = processService.getProcessContext(doss.getKorekta_processid());
							// Each of these keys must be present in the correction context; a
							// missing one causes a NullPointerException, which the outer handler
							// reports and rethrows.
							contextMap.put("rodzaj_dokumentu", corrMap.get("rodzaj_dokumentu").toString());
							contextMap.put("ls", corrMap.get("ls").toString());
							contextMap.put("login_osoby_uzupelniajacej", corrMap.get("login_osoby_uzupelniajacej").toString());
							contextMap.put("zal_fileid", corrMap.get("zal_fileid").toString());
							contextMap.put("zal_docclass", corrMap.get("zal_docclass").toString());
							contextMap.put("dokumenty", corrMap.get("dokumenty").toString());
						}
						contextMap.put("nr_faktury", "");
					}
					contextMap.put("rodzaj_rejestracji", "Aktualizacja");
					// A dossier in any of the three closed statuses is routed to accounting with
					// the shop's accountant list; any other status goes back to the DPT stage for
					// the current user.
					if (doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed) == 0
							|| doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed_ls) == 0
							|| doss.getStatus_dossier().compareToIgnoreCase(PWTools._closed_fv) == 0) {
						Set<String> setListaOsob = new HashSet<String>();
						setListaOsob = OUData.getUsersForRole_Set("ckd_rejestrujacy_zwrot");
						Functions.getUsersListForLocalization(setListaOsob, sSklep);

						// inicjujemy zadanie DPT
						contextMap.put("lista_dpt", sUser);

						// pobieranie ksiegowych dla sklepu
						String sKsie = CKDTools.getKsieForShop(sSklep);
						contextMap.put("lista_ksie", sKsie);
						contextMap.put("status", "W KSIE");
					}
					else {
						contextMap.put("lista_dpt", sUser);
						contextMap.put("status", "W DPT");
					}
				}
				//ustawienie SOD open
				doss.setSod_open(true);
			}

			// The context is saved to the activity and the process before the row is written, so a
			// failure in the DAO call comes after the context is already stored.
			activityService.setActivityContext(sProcessId, sActivityId, contextMap);
			processService.setProcessContext(sProcessId, contextMap);
			// to_add is set only on the creation path, and to_update is always true, so every
			// other path that gets here updates the row.
			if (to_add) {
				returnTableDao.addReturnTable(doss);
			} else if (to_update) {
				returnTableDao.updateReturnTable(doss);
			}
    	} catch (Exception e) {
    		log.error("PW_GetDossData - blad pobierania danych: "+e.getMessage(), e);
			// The error message is also attached to the activity before the exception is rethrown
			// to the caller.
			Functions.addCommentToActivity(sProcessId, sActivityId, "Nie udało się pobrać danych: "+e.getMessage());
			throw e;
		}
    	
	}
}
