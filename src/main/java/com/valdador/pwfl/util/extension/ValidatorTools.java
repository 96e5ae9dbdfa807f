/*
 * Validates invoice-circulation and leave-request workflow forms. The validators read a
 * CustomActivityForm's variables or table rows and record problems in the given ValidationErrors
 * as global errors, field or table-cell errors, or a confirmation. The two internal duplicate
 * checks instead return "TRUE", "FALSE" or "ERROR" for the caller to act on. Checks against
 * earlier processes build SQL text by replacing @name@ placeholders with values passed through
 * escapeSql, and run it on the internal database. Account dimensions, iScala documents and HR
 * dates come from the integration classes, and VAT codes come from a virtual table.
 * convertFromMapToListOfMaps turns semicolon-joined column strings into row maps: check first pads
 * the columns to equal length, and getValueStr falls back to the process context when a column is
 * not among the form's variables.
 */
package com.valdador.pwfl.util.extension;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.extension.P0056.HrSystemIntegration;
import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.servlet.extension.CommentsController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ValidatorTools {
	
	private static Logger log = org.apache.log4j.Logger.getLogger(ValidatorTools.class);
	
	/**
	 * Returns true, after adding message as a global error, when a comment is still needed. It is
	 * needed when either timestamp is missing, or when the latest comment was written before the
	 * task was activated. For example, a comment at 9:59 on a task activated at 10:00 still
	 * requires a new comment, while one at 10:05 does not. Equal times count as commented, because
	 * before() is false for them.
	 */
	public static boolean checkComment(CustomActivityForm caf, ValidationErrors verr, String message) {
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
    	Date commentTime = CommentsController.getCommentTime(caf.getProcessId(), caf.getActivityId());
    	log.debug("Activated time: " + activatedTime + " - CommentTime: " + commentTime);
    	
    	boolean comment_required = false;
    	if(activatedTime!=null && commentTime!=null) {
    		comment_required = commentTime.before(activatedTime);
    	}
    	else comment_required = true;
    	
    	if(comment_required) {
    		verr.addGlobalError(message);
    		return true;
    	}
    	return false;
	}
	
	public static void P0056fakturySprawdzOsobeMerytoryczna(CustomActivityForm caf, ValidationErrors verr) {
	
		// The compareTo call on login needs both the user id and osoba_merytoryczna_login to be
		// non-null; a null throws NullPointerException out of the method.
		String osoba_merytoryczna_login = caf.getVariables().get("osoba_merytoryczna_login");
		String login = caf.getUserId();
		
		log.debug("Porównuję login osoby mer. :" + osoba_merytoryczna_login + " z loginem użytkownika: " + login);
		
		//sprawdzamy, czy osoba wpisana w polu jako merytoryczna jest taka sama jak osoba wykonująca zadanie, bądź jako zastępca
		if(login.compareTo(osoba_merytoryczna_login) != 0) {
			String sActivityId = caf.getActivityId();
			String zastepca = P0056Tools.PobierzOsobeZastepowanaWZadaniu(login, sActivityId);
			String login_osoby_zastepowanej = "";
			// An empty result means the user substitutes for nobody in this activity, so the
			// user's own login is compared again and the field error follows. Otherwise the
			// substituted person's login must match the entered one.
			if(zastepca.compareTo("") == 0) {
				login_osoby_zastepowanej = login;
			} else {
				login_osoby_zastepowanej = zastepca;
			}
			if(login_osoby_zastepowanej.compareTo(osoba_merytoryczna_login) != 0) {
				verr.addFormFieldError("osoba_merytoryczna", "Przed przekazaniem zadania do akceptacji, wskaż siebie w polu <Osoba merytoryczna>.\nOsobę merytoryczną można zmienić tylko w przypadku przekazywania zadania do innej osoby.");
			}
		}
	}
	
	/**
	 * Looks for another process whose invoice index row carries the same id_dokumentu. It returns
	 * "FALSE" when at least one such row exists, "TRUE" when none does, and "ERROR" when the
	 * lookup throws. It adds nothing to validationErrors, so the caller decides what each result
	 * means for the form.
	 */
	public static String P0056fakturyCheckBarcodeDuplicate(CustomActivityForm customActivityForm, 
			ValidationErrors validationErrors, 
			CustomParameter... customParameter) {
	
		Map<String,String> mMapaWartosci = customActivityForm.getVariables();
		String sIdProcesu = customActivityForm.getProcessId();
		
		String id_dokumentu = mMapaWartosci.get("id_dokumentu");
		
		String status = "TRUE";
		
		try {
			// Excluding the current process keeps the invoice's own index row from counting as its
			// duplicate. Matching rows count whatever their status_faktury or process state.
			String query = "select pm_idx_proces_obiegu_faktur.processid, id_dokumentu, status_faktury, state from pm_idx_proces_obiegu_faktur LEFT JOIN processes ON pm_idx_proces_obiegu_faktur.processid = processes.id WHERE id_dokumentu='@id_dokumentu@' AND processid!='@processId@'";
			query = query.replace("@processId@", escapeSql(sIdProcesu));
			query = query.replace("@id_dokumentu@", escapeSql(id_dokumentu));
			List<HashMap<String,String>> listOfRows = P0056Tools.executeInternalQuery(query);
			if(listOfRows!=null && listOfRows.size() > 0){
				status = "FALSE";
			}
			
		} catch (Exception e) {
			// A null id_dokumentu or process id also ends here, because escapeSql passes null
			// through and String.replace throws on a null replacement.
			status = "ERROR";
			log.error("Wystąpił błąd podczas sprawdzania ID dokumentu.", e);
			return status;
		}
		
		log.debug("Check Barcode duplicate: " + status);
			
		return status;
	}

	/**
	 * Reports a duplicate when another process has an invoice with the same issue date, invoice
	 * number, supplier number and document type. It uses the same "TRUE"/"FALSE"/"ERROR" result
	 * scheme as the barcode check, and it also adds nothing to validationErrors.
	 */
	public static String P0056fakturyCheckDuplicate(CustomActivityForm customActivityForm, 
			ValidationErrors validationErrors, 
			CustomParameter... customParameter) {
	
		Map<String,String> mMapaWartosci = customActivityForm.getVariables();
		
		String nr_faktury = mMapaWartosci.get("nr_faktury");
		String nr_dostawcy = mMapaWartosci.get("nr_dostawcy");
		String data_faktury = mMapaWartosci.get("data_wystawienia_faktury");
		String rodzaj_dokumentu = mMapaWartosci.get("rodzaj_dokumentu");
		String processId = customActivityForm.getProcessId();
		
		String status = "TRUE";
		
		try {
			// Invoices still being registered or corrected, and cancelled ones, are filtered out
			// by status_faktury, so only invoices past those stages can make this one a duplicate.
			String query = "select pm_idx_proces_obiegu_faktur.processid, id_dokumentu, status_faktury, state from pm_idx_proces_obiegu_faktur LEFT JOIN processes ON pm_idx_proces_obiegu_faktur.processid = processes.id WHERE data_wystawienia_faktury='@data_wystawienia@' AND nr_faktury='@nr_faktury@' AND nr_dostawcy='@nr_kontrahenta@' AND rodzaj_dokumentu='@rodzaj_faktury@' AND processid!='@processId@' AND status_faktury NOT IN ('Rejestracja faktury','Poprawa faktury','Faktura anulowana')";
			query = query.replace("@processId@", escapeSql(processId));
			query = query.replace("@nr_kontrahenta@", escapeSql(nr_dostawcy));
			query = query.replace("@nr_faktury@", escapeSql(nr_faktury));
			query = query.replace("@data_wystawienia@", escapeSql(data_faktury));
			query = query.replace("@rodzaj_faktury@", escapeSql(rodzaj_dokumentu));
			List<HashMap<String,String>> listOfRows = P0056Tools.executeInternalQuery(query);
			if(listOfRows!=null && listOfRows.size() > 0){
				status = "FALSE";
			}
			
		} catch (Exception e) {
			status = "ERROR";
			log.error("Wystąpił błąd podczas sprawdzania duplikatu faktury. Spróbuj ponownie.", e);
			return status;
		}
		
		return status;
	}
	
	/**
	 * Compares the sum of kwota_czastkowa_netto over the allocation rows with the header's
	 * kwota_netto_w_pln. Both sides are scaled by 100 through MathFunctions so the comparison
	 * works in grosze. For example, header "1 000,00" gives 100000, and rows 600.00 and 400.00
	 * give 60000 + 40000 = 100000, so no error is added. An empty table sums to 0 and passes only
	 * against a zero header.
	 */
	public static void P0056fakturySprawdzSumyDekretacji(List<Map<String,String>> tabela, Map<String,String> caf, ValidationErrors verr) {
		
		String tekstKwotaNettoNaglowka = caf.get("kwota_netto_w_pln"); 
		// The header text may contain spaces and a decimal comma, so "1 234,50" becomes "1234.50"
		// before parsing. A null or non-numeric header throws out of the method.
		double kwotaNettoNaglowka = MathFunctions.multiply(Double.parseDouble(tekstKwotaNettoNaglowka.replace(" ", "").replace(",", ".")), 100);
				
		double sumaDekretacji = 0.0;
		
		//sumowanie kwot netto. Sumy w grosze
		int iloscLinii = tabela.size();
		for(int i=0; i<iloscLinii; i++) {
			Map<String, String> linia = tabela.get(i);
			String wartosc = linia.get("kwota_czastkowa_netto");
			// Row amounts go straight to Double.parseDouble, so unlike the header they must use a
			// dot and no spaces; a comma or an empty cell throws NumberFormatException.
			double kwota = MathFunctions.multiply(MathFunctions.round(Double.parseDouble(wartosc), 2), 100);
			sumaDekretacji += kwota;
		}
		
		log.debug("sumaDekretacji:" + sumaDekretacji);
		log.debug("kwotaNettoNaglowka:" + kwotaNettoNaglowka);
		
		// Both totals are rounded to whole grosze before the != test, so floating-point residue
		// from adding many doubles does not cause a false mismatch.
		if(MathFunctions.round(sumaDekretacji, 0) != MathFunctions.round(kwotaNettoNaglowka, 0)) {
			verr.addGlobalError("Suma kwot w tabeli dekretacji faktury musi być zgodna z kwotą netto z nagłówka faktury.");
			return;
		}
	}
	
	/**
	 * Checks the required cells of each allocation row and reports them against variable set 1
	 * with a 1-based row number. Konto FIN, amount, percent and line description are required on
	 * every row. The konto_pln, sbu, cpk and kupnkup cells are required only when the row's FIN
	 * account marks that dimension with "1" in the iScala account list for the invoice year. An
	 * empty table adds a global error but the method goes on.
	 */
	public static void P0056fakturySprawdzKolumnyDekretacji(List<Map<String,String>> tabela, CustomActivityForm caf, ValidationErrors verr) {
		Map<String,String> mMapaWartosci = caf.getVariables();
		
		caf.getActivityId();
		
		int iloscLinii = tabela.size();
		if(iloscLinii == 0) {
			verr.addGlobalError("Proszę wypełnić tabelę dekretacji.");
		}
	
		String data_wystawienia_faktury = mMapaWartosci.get("data_wystawienia_faktury");
		// The year is taken as the first four characters of the issue date, so the date must be
		// non-null and start with the year.
		String year = data_wystawienia_faktury.substring(0, 4);
		
		List<Map<String,String>> listOfRows = IScalaSystemIntegration.getListAccountsFin(year);
		
		// Each account is encoded as number@d0@d1@d2@d3 and joined with ";". For example, account
		// "4010" with wymiary "1010" gives "4010@1@0@1@0". The four flags are read later as
		// konto_pln, sbu, cpk and kupnkup, so wymiary needs at least four characters.
		String dane = "";
		//pobranie numerów kont fin z wymiarami oraz pobranie ustawienia, który wymiar zawiera dane
		for(Map<String, String> row : listOfRows) {
			String daneKonta = "";
			String konto_fin = row.get("numer");
			// one character a dimension; since Java 8 split("") gives no leading empty string
			String[] dimensions = row.get("wymiary").split("");
			daneKonta = konto_fin + "@" + dimensions[0] + "@" + dimensions[1] + "@" + dimensions[2] + "@" + dimensions[3];
			if(dane.compareTo("") == 0) {
				dane = daneKonta;
			} else {
				dane = dane.concat(";").concat(daneKonta);
			}
		}

		// dane_kont holds one encoded entry per account row and is searched linearly for every
		// table row.
		String[] dane_kont = dane.split(";");
		
		//sprawdzanie czy poszczególne pola są wypełnione
		for(int i=0; i<iloscLinii; i++) {
	
			Map<String, String> wiersz = tabela.get(i);
			
			String konto = wiersz.get("konto_fin");
			boolean wym_konto_pln = false;
			boolean wym_sbu = false;
			boolean wym_cpk = false;
			boolean wym_kupnkup = false;
			
			//ustalenie, które wymiary są wymagane dla konta FIN z linii
			for(int j=0; j<dane_kont.length; j++) {
				String[] dane_konta = dane_kont[j].split("@");
				String temp_konto_fin = dane_konta[0];
				if(konto.compareTo(temp_konto_fin) == 0) {
					String temp_wym_konto_pln = dane_konta[1];
					String temp_wym_sbu = dane_konta[2];
					String temp_wym_cpk = dane_konta[3];
					String temp_wym_kupnkup = dane_konta[4];
					
					if(temp_wym_konto_pln.compareTo("1") == 0) {
						wym_konto_pln = true;
					}
					
					if(temp_wym_sbu.compareTo("1") == 0) {
						wym_sbu = true;
					}
					
					if(temp_wym_cpk.compareTo("1") == 0) {
						wym_cpk = true;
					}
					
					if(temp_wym_kupnkup.compareTo("1") == 0) {
						wym_kupnkup = true;
					}
					break;
				}
			}
			
			String mpk = wiersz.get("cpk");
			String sbu = wiersz.get("sbu");
			String kwota = wiersz.get("kwota_czastkowa_netto");
			String procent = wiersz.get("procent");
			String opis_linii = wiersz.get("opis_linii");
			String konto_pln = wiersz.get("konto_pln");
			String kupnkup = wiersz.get("kupnkup");
			String nr_alloy = wiersz.get("nr_alloy");
			
			if(StringUtils.isEmpty(konto)) {
				verr.addVariableSetFieldError(1, i+1, "konto_fin", "Proszę uzupełnić pole <Konto FIN> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(sbu) && wym_sbu) {
				verr.addVariableSetFieldError(1, i+1, "sbu", "Proszę uzupełnić pole <SBU> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(mpk) && wym_cpk) {
				verr.addVariableSetFieldError(1, i+1, "cpk", "Proszę uzupełnić pole <CPK> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(kwota)) {
				verr.addVariableSetFieldError(1, i+1, "kwota_czastkowa_netto", "Proszę uzupełnić pole <Kwota cząstkowa netto> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(procent)) {
				verr.addVariableSetFieldError(1, i+1, "procent", "Proszę uzupełnić pole <Procent> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(opis_linii)) {
				verr.addVariableSetFieldError(1, i+1, "opis_linii", "Proszę uzupełnić pole <Opis linii> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			// The 36-character limit is checked apart from emptiness, so a blank description gets
			// only the emptiness error, while 37 characters get only the length error.
			if(opis_linii.length() > 36) {
				verr.addVariableSetFieldError(1, i+1, "opis_linii", "Tekst w polu <Opis linii> w linii " + (i+1) + " tabeli dekretacji jest za długi (maksymalnie 36 znaków).");
			}
			
			if(StringUtils.isEmpty(konto_pln) && wym_konto_pln) {
				verr.addVariableSetFieldError(1, i+1, "konto_pln", "Proszę uzupełnić pole <Konto PLN> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
			if(StringUtils.isEmpty(kupnkup) && wym_kupnkup) {
				verr.addVariableSetFieldError(1, i+1, "kupnkup", "Proszę uzupełnić pole <KUP/NKUP> w linii " + (i+1) + " tabeli dekretacji.");
			}
			
		}
	}
	
	/**
	 * Compares the net totals of the allocation table and the VAT table, both summed in grosze the
	 * same way as the header check. For example, allocation rows 150.00 and 50.00 give 20000, and
	 * a single VAT row of 200.00 also gives 20000, so no error is added. Both tables' amounts must
	 * be dot-decimal numbers, or Double.parseDouble throws.
	 */
	public static void P0056fakturySprawdzSumyVat(List<Map<String,String>> tabelaDekretacji, List<Map<String,String>> tabelaVat, CustomActivityForm caf, ValidationErrors verr) {
		
		double sumaNettoTabDek = 0.0;
		
		int iloscLiniiDek = tabelaDekretacji.size();
		String sKwotaDek = "";
		double kwotaDek = 0.0;
		for(int i=0; i<iloscLiniiDek; i++) {
			Map<String, String> liniaDek = tabelaDekretacji.get(i);
			sKwotaDek = liniaDek.get("kwota_czastkowa_netto");
			kwotaDek = MathFunctions.multiply(MathFunctions.round(Double.parseDouble(sKwotaDek), 2), 100);
			
			sumaNettoTabDek += kwotaDek;
		}
		
		double sumaNettoTabVat = 0.0;
		
		int iloscLiniiVat = tabelaVat.size();
		double kwotaVat = 0.0;
		String sKwotaVat = "";
		for(int i=0; i<iloscLiniiVat; i++) {
			Map<String, String> liniaVat = tabelaVat.get(i);
			sKwotaVat = liniaVat.get("kwota_netto");
			
			kwotaVat = MathFunctions.multiply(MathFunctions.round(Double.parseDouble(sKwotaVat), 2), 100);
			sumaNettoTabVat += kwotaVat;
		}
		
		log.debug("sumaNettoTabVat:" + sumaNettoTabVat);
		log.debug("sumaNettoTabDek:" + sumaNettoTabDek);
		// Rounding both sums to whole grosze before comparing absorbs floating-point residue, as
		// in the header check.
		if(MathFunctions.round(sumaNettoTabVat, 0) != MathFunctions.round(sumaNettoTabDek, 0)) {
			verr.addGlobalError("Suma kwot netto w tabeli VAT faktury musi być zgodna z sumą kwot netto w tabeli dekretacji.");
			return;
		}
	}
	
	/**
	 * Checks the required cells of each VAT row, reporting them against variable set 3. It first
	 * collects the codes listed in column kol_kod_vat of the virtual table tab_kody_vat as a
	 * ";"-joined string, skipping empty cells. A row whose kod_stawki_vat equals one of those
	 * codes must also carry data_odliczenia_vat.
	 */
	public static void P0056fakturySprawdzKolumnyVat(List<Map<String,String>> tabelaVat, CustomActivityForm caf, ValidationErrors verr) {
		
		Map<String,String> mMapaWartosci = caf.getVariables();
		
		String answer = "";
		// POBIERANIE OBIEKTÓW Z TABELI ZEWNĘTRZNEJ
		// **************************************************************
		try {
			// When the column does not exist, answer stays empty and later splits into a single
			// empty code. In that case only a row whose kod_stawki_vat is the empty string is
			// treated as needing a deduction date.
			if(VColumn.exists("tab_kody_vat", "kol_kod_vat")) {
				ArrayList<Record> alRec = VRecord.getRecords("tab_kody_vat");
				for(int i = 0; i < alRec.size(); i++){
					try{
						Record rec = alRec.get(i);
						String value = (String) rec.getValue("kol_kod_vat");
						if(StringUtils.isEmpty(value))
						{
							//nie robimy nic
						}
						else
						{
							if(answer.compareTo("") == 0) {
								answer = value;
							} else {
								answer = answer.concat(";").concat(value);
							}
						}
					} catch (Exception e) {
						// A failure on one record replaces the codes gathered so far with "ERROR"
						// and stops reading, so no partial code list is used.
						answer = "ERROR";
						log.error("Błąd podczas odczytywania wartości z tabeli zewnętrznej systemu.");
						log.error(e.getMessage(), e);
						break;
					}
				}
			}
		} catch (Exception e) {
			answer = "ERROR";
			log.error(e.getMessage(), e);
		}

		int iloscLinii = tabelaVat.size();
		
		String[] kody = new String[0];
		try {
			// The == test matches because answer can only hold the "ERROR" literal assigned above,
			// which is the same interned string. A computed "ERROR" string would not match here.
			if(answer == "ERROR") {
				verr.addGlobalError("Wystąpił błąd podczas sprawdzania kodów VAT wymagających podania dodatkowych informacji.");
			} else {
				kody = answer.split(";");
			}
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas sprawdzania kodów VAT", e);
			verr.addGlobalError("Wystąpił błąd podczas sprawdzania kodów VAT wymagających podania dodatkowych informacji. Spróbuj ponownie.");
		}
		 
		// After a code-list error, kody stays an empty array, so no row requires a deduction date,
		// but the other per-row field checks still run.
		for(int i=0; i<iloscLinii; i++) {
			String kwota_netto = tabelaVat.get(i).get("kwota_netto");
			String kod_vat = tabelaVat.get(i).get("kod_stawki_vat");
			String procent_vat = tabelaVat.get(i).get("procent_vat");
			String kwota_vat = tabelaVat.get(i).get("kwota_vat");
			String kwota_brutto = tabelaVat.get(i).get("kwota_brutto");
			String data_odliczenia_vat = tabelaVat.get(i).get("data_odliczenia_vat");
			
			if(StringUtils.isEmpty(kod_vat)) {
				verr.addVariableSetFieldError(3, i+1, "kod_stawki_vat", "Proszę uzupełnić pole <Kod VAT> w linii " + (i+1) + " tabeli VAT.");
			}
			
			if(StringUtils.isEmpty(procent_vat)) {
				verr.addVariableSetFieldError(3, i+1, "procent_vat", "Proszę uzupełnić pole <Procent VAT> w linii " + (i+1) + " tabeli VAT.");
			}
			
			if(StringUtils.isEmpty(kwota_netto)) {
				verr.addVariableSetFieldError(3, i+1, "kwota_netto", "Proszę uzupełnić pole <Kwota netto> w linii " + (i+1) + " tabeli VAT.");
			}
			
			if(StringUtils.isEmpty(kwota_vat)) {
				verr.addVariableSetFieldError(3, i+1, "kwota_vat", "Proszę uzupełnić pole <Kwota VAT> w linii " + (i+1) + " tabeli VAT.");
			}
			
			if(StringUtils.isEmpty(kwota_brutto)) {
				verr.addVariableSetFieldError(3, i+1, "kwota_brutto", "Proszę uzupełnić pole <Kwota brutto> w linii " + (i+1) + " tabeli VAT.");
			}
			
			boolean dodatkoweDaneWymagane = false;
			// StringUtils.equals treats a null code as unequal to every listed code, so a row with
			// no kod_stawki_vat never needs the deduction date.
			for(int j=0; j<kody.length; j++) {
				if(StringUtils.equals(kod_vat, kody[j])) {
					dodatkoweDaneWymagane = true;
					break;
				}
			}
			
			if(StringUtils.isEmpty(data_odliczenia_vat) && dodatkoweDaneWymagane) {
				verr.addVariableSetFieldError(3, i+1, "data_odliczenia_vat", "Proszę uzupełnić pole <Data odliczenia VAT> w linii " + (i+1) + " tabeli VAT.");
			}
		}
	
	}
	
	/**
	 * Rejects an iScala invoice number, nr_faktury_iscala, already used for the same supplier. It
	 * first asks iScala, then the internal buffer of invoices waiting for posting confirmation.
	 * The first hit sets "FALSE" or "FALSE_BUFOR" and adds the matching global error. Any
	 * exception in either lookup adds a retry error instead.
	 */
	public static void P0056fakturyCheckDuplicateInScala(CustomActivityForm caf, ValidationErrors verr) {
		Map<String,String> mMapaWartosci = caf.getVariables();
		String nr_faktury = mMapaWartosci.get("nr_faktury_iscala");
		String nr_dostawcy = mMapaWartosci.get("nr_dostawcy");
		
		String answer = "";
		
		try {
			// If the integration returns null, unboxing it in the if throws NullPointerException,
			// which the catch below reports as a lookup error.
			Boolean documentExist = IScalaSystemIntegration.checkIfDocumentExistInIScala(nr_dostawcy, nr_faktury, "");
			if(documentExist) {
				answer = "FALSE";
			} else {
				documentExist = checkIfExistInBuffor(nr_dostawcy, nr_faktury);
				if(documentExist) {
					answer = "FALSE_BUFOR";
				} else {
					answer = "TRUE";
				}
			}
			if(answer.compareTo("FALSE") == 0) {
				verr.addGlobalError("Faktura o podanym numerze i dostawcy jest już wprowadzona w systemie iScala. Zmień wartość pola <Nr faktury iScala>.");
				return;
			} else if(answer.compareTo("FALSE_BUFOR") == 0) {
				verr.addGlobalError("Faktura o podanym numerze i nie istnieje jeszcze w iScali, ale oczekuje w buforze faktur do zaksięgowania. Zmień wartość pola <Nr faktury iScala>.");
				return;
			} else if(answer.compareTo("TRUE") != 0) {
				verr.addGlobalError("Wystąpił błąd podczas sprawdzania duplikatu faktury w iScala. Spróbuj ponownie.");
				return;
			}
		} catch (Exception e) {
			verr.addGlobalError("Wystąpił błąd podczas sprawdzania duplikatu faktury w iScala. Spróbuj ponownie.");
			log.error("Wystąpił błąd podczas sprawdzania duplikatu faktury w iScala.", e);
			return;
		}
	
	
	}
	
	/**
	 * Validates a leave request by type against availability counts, then checks that the leave
	 * ends before the contract does. The counts come from dane_dostepnych_urlopow as a
	 * "|"-separated list of integers. Annual leave uses [0] minus [7], on-demand leave [2] minus
	 * [8], child day [3] minus [4] minus [9], and training leave [5] minus [6] minus [10]. A
	 * non-numeric or missing entry throws out of the method. The contract check runs for every
	 * type, including types not listed.
	 */
	public static void P0056urlopuSprawdzDniUrlopu(CustomActivityForm caf, ValidationErrors verr) {
		
		String rodzaj_urlopu = caf.getVariables().get("rodzaj_urlopu");
		
		// split takes a regular expression, so the pipe must be escaped; an unescaped "|" would
		// split between every character.
		String[] tablica_ilosci_dni = caf.getVariables().get("dane_dostepnych_urlopow").split("\\|");
		String sWnioskowana_ilosc = caf.getVariables().get("ilosc_dni_roboczych");
		int wnioskowana_ilosc = 0;
		// An empty day count becomes 0, which then fails the "more than 0 days" check. A
		// non-numeric count throws NumberFormatException.
		if(sWnioskowana_ilosc.compareTo("") != 0) {
			wnioskowana_ilosc = Integer.parseInt(caf.getVariables().get("ilosc_dni_roboczych"));
		}
		
		if(wnioskowana_ilosc < 1) {
			verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowany urlop musi być dłuższy niż 0 dni.");
		}
		
		// Unpaid leave has no upper limit on requested days.
		if(rodzaj_urlopu.compareTo("Urlop bezpłatny") ==0) {
		} else if(rodzaj_urlopu.compareTo("Urlop wyp/godz") == 0) {
			// For example, "20|…|5" with index 7 holding 5 gives 20 - 5 = 15 available days, so a
			// request for 16 days adds the field error, while 15 passes.
			int dostepnaIloscUrlopu = Integer.parseInt(tablica_ilosci_dni[0]) - Integer.parseInt(tablica_ilosci_dni[7]);
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
		} else if(rodzaj_urlopu.compareTo("Urlop okolicznościowy bezpłatny") == 0) {
			// Both occasional leave types allow a fixed 2 days regardless of the counts list.
			int dostepnaIloscUrlopu = 2;
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
			
			// The boolean result is not needed here, because checkComment adds its own global
			// error when no fresh comment exists.
			checkComment(caf, verr, "Dla urlopu okolicznościowego bezpłatnego konieczne jest dodanie wyjaśnienia w postaci komentarza do zadania.");
			
		} else if(rodzaj_urlopu.compareTo("Urlop okolicznościowy płatny") == 0) {
			int dostepnaIloscUrlopu = 2;
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
			
			String okolicznosc = caf.getVariables().get("przyczyna_urlopu");
			if(okolicznosc.compareTo("") == 0) {
				verr.addFormFieldError("przyczyna_urlopu", "Proszę uzupełnić pole <Przyczyna urlopu>.");
			}
		} else if(rodzaj_urlopu.compareTo("Dzień dla Dziecka") == 0) {
			// Besides the day limit, the child day requires the leave end date not to fall after
			// the date HR returns as DATDD for the year of that end date.
			int dostepnaIloscUrlopu = Integer.parseInt(tablica_ilosci_dni[3]) - Integer.parseInt(tablica_ilosci_dni[4])
					- Integer.parseInt(tablica_ilosci_dni[9]);
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
			
			String data_urlopu = caf.getVariables().get("data_nieobecnosci_do");
			
			String hr_ip = caf.getVariables().get("wnioskujacy_hr_ip");
			boolean answer = false;
			try {
				HashMap<String, Object> dataFromHr = HrSystemIntegration.getUserHolidaysData(hr_ip, data_urlopu.substring(0, 4));
				if(dataFromHr != null) {
					Date endDate = (Date) dataFromHr.get("DATDD");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String end_date = sdf.format(endDate);
					// Both sides are yyyy-MM-dd text, so lexicographic order equals date order. >=
					// lets leave end on the HR date itself.
					if(end_date.compareTo(data_urlopu) >= 0) {
						answer = true;
					} else {
						answer = false;
					}
				} else {
					answer = false;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// answer starts false and stays false when HR returns nothing or the lookup throws, so
			// an HR failure also adds this field error.
			if(!answer) {
				verr.addFormFieldError("data_nieobecnosci_do", "Data urlopu wypada po dacie czternastych urodzin najmłodszego dziecka.");
			}
		
		} else if(rodzaj_urlopu.compareTo("Urlop na żądanie") == 0) {
			int dostepnaIloscUrlopu = Integer.parseInt(tablica_ilosci_dni[2]) - Integer.parseInt(tablica_ilosci_dni[8]);
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
		} else if(rodzaj_urlopu.compareTo("Urlop szkoleniowy") == 0) {
			int dostepnaIloscUrlopu = Integer.parseInt(tablica_ilosci_dni[5]) - Integer.parseInt(tablica_ilosci_dni[6])
					- Integer.parseInt(tablica_ilosci_dni[10]);
			
			if(dostepnaIloscUrlopu < wnioskowana_ilosc) {
				verr.addFormFieldError("ilosc_dni_roboczych", "Wnioskowana ilość dni urlopu przekracza dostępną ilość dla podanego typu urlopu ("+dostepnaIloscUrlopu+" dni).");
			}
		}
		
		//sprawdzenie, czy urlop nie wykracza poza datę końca umowy
		String data_urlopu = caf.getVariables().get("data_nieobecnosci_do");
		
		String hr_ip = caf.getVariables().get("wnioskujacy_hr_ip");
		boolean answer = false;
		try {
			HashMap<String, Object> dataFromHr = HrSystemIntegration.getUserDataByIpOrPesel(hr_ip, null);
			if(dataFromHr != null) {
				// DZ is formatted to yyyy-MM-dd and compared as text with data_nieobecnosci_do. As
				// above, a null HR result or any exception leaves answer false and adds the error.
				Date endDate = (Date) dataFromHr.get("DZ");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String end_date = sdf.format(endDate);
				if(end_date.compareTo(data_urlopu) >= 0) {
					answer = true;
				} else {
					answer = false;
				}
			} else {
				answer = false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		if(!answer) {
			verr.addFormFieldError("data_nieobecnosci_do", "Data urlopu wypada po dacie wygaśnięcia umowy.");
		}
		
	}
	
	/**
	 * Adds the same overlap error to both date fields when P0056CheckHolidayDates reports another
	 * active request of the same HR id covering any of these days.
	 */
	public static void P0056urlopySprawdzDateZInnymiWnioskami(CustomActivityForm caf, ValidationErrors verr) {
		
		Map<String,String> mMapaWartosci = caf.getVariables();
		String data_urlopu_od = mMapaWartosci.get("data_nieobecnosci_od");
		String data_urlopu_do = mMapaWartosci.get("data_nieobecnosci_do");
		String hr_ip = mMapaWartosci.get("wnioskujacy_hr_ip");
		String sProcessId = caf.getProcessId();
		
		// false also comes back when the query itself fails, so a database error shows as an
		// overlap.
		boolean answer = P0056CheckHolidayDates(data_urlopu_od, data_urlopu_do, hr_ip, sProcessId);
		if(!answer) {
			verr.addFormFieldError("data_nieobecnosci_od", "Data wnioskowanego urlopu pokrywa się z datą innego wniosku urlopowego.");
			verr.addFormFieldError("data_nieobecnosci_do", "Data wnioskowanego urlopu pokrywa się z datą innego wniosku urlopowego.");
		}
	}
	
	/**
	 * Metoda sprawdzająca, czy data zakończenia urlopu przypada przed datą uzyskania urlopu uzupełniającego,
	 * a wnioskowana ilość przekracza dostępny urlop podstawowy. W takim przypadku wyświetla potwierdzenie.
	 * @param caf
	 * @param verr
	 */
	public static void P0056urlopySprawdzUrlopUzupelniajacy(CustomActivityForm caf, ValidationErrors verr) {
		
		// Unlike the day-limit check, this check runs whatever rodzaj_urlopu is. A negative
		// remainder alone adds nothing. The confirmation appears only when the pool goes negative
		// and the supplementary leave date DATAD is later than the leave end date.
		Map<String,String> mMapaWartosci = caf.getVariables();
		
		String rodzaj_urlopu = mMapaWartosci.get("rodzaj_urlopu");
		
		String sWnioskowana_ilosc = mMapaWartosci.get("ilosc_dni_roboczych");
		int wnioskowana_ilosc = 0;
		if(sWnioskowana_ilosc.compareTo("") != 0) {
			wnioskowana_ilosc = Integer.parseInt(mMapaWartosci.get("ilosc_dni_roboczych"));
		}
		
		if(rodzaj_urlopu.compareTo("Urlop wyp/godz") == 0) {
		}	
		
		String wartosc = mMapaWartosci.get("dane_dostepnych_urlopow");
		
		String[] tab = wartosc.split("\\|");
		
		String urlop_dostepny = tab[0];
		String urlop_zablokowany= tab[7];
		
		String data_koncowa_urlopu = mMapaWartosci.get("data_nieobecnosci_do");
		String hr_ip = mMapaWartosci.get("wnioskujacy_hr_ip");
		
		String answer = "";
		try {
			String ilosc_dni = sWnioskowana_ilosc;
			String rok = data_koncowa_urlopu.substring(0, 4);
			// The available count may be fractional text and is rounded. Blocked days and
			// requested days must be whole-number text, so an empty day count makes Long.valueOf
			// throw and yields ERROR.
			Long urlDost = Math.round(Double.valueOf(urlop_dostepny));
			Long urlZabl = Long.valueOf(urlop_zablokowany);
			Long iloscUrlopu = Long.valueOf(ilosc_dni);
			HashMap<String, Object> dataFromHr = HrSystemIntegration.getUserHolidaysData(hr_ip, rok);
			if(dataFromHr != null) {
				Long urlopDodatkowy = Math.round((double) dataFromHr.get("DOD"));
				Date urlopDodatkowyData = (Date) dataFromHr.get("DATAD");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        String data_urlopu_dodatkowego = sdf.format(urlopDodatkowyData);
				// For example, available 26, blocked 6, supplementary 6 and requested 16 give 26 -
				// 6 - 6 - 16 = -2. That is negative, so the dates decide between TRUE and the
				// confirmation.
				Long result = urlDost - urlZabl - urlopDodatkowy - iloscUrlopu;
				if(result < 0) {
					if(data_urlopu_dodatkowego.compareTo(data_koncowa_urlopu) > 0) {
						answer = data_urlopu_dodatkowego;
					} else {
						answer = "TRUE";
					}
				} else {
					answer = "TRUE";
				}
			} else {
				answer = "ERROR";
			}
		} catch (Exception e) {
			answer = "ERROR";
			log.error(e.getMessage(), e);
		}
		
		try {
			// ERROR becomes a blocking global error. A date string becomes a confirmation the user
			// may accept, and TRUE adds nothing.
			if(answer.compareTo("ERROR") == 0) {
				verr.addGlobalError("Wystąpił błąd podczas sprawdzania ilości dni dostępnego urlopu wypoczynkowego. Spróbuj ponownie zaakceptować zadanie.");
			} else if(answer.compareTo("TRUE") != 0) {
				verr.addConfirmation("Data końca urlopu przypada przed datą uzyskania urlopu uzupełniającego(" + answer 
				+ "), a wnioskowana ilość urlopu przekracza dostępny urlop podstawowy. Czy na pewno chcesz zaakceptować wniosek?");
			}
		} catch (Exception e) {
			verr.addGlobalError("Wystąpił błąd podczas sprawdzania ilości dni dostępnego urlopu wypoczynkowego. Spróbuj ponownie.");
			log.error("Wystąpił błąd podczas sprawdzania ilości dni dostępnego urlopu wypoczynkowego.", e);
		}
	}
	
	/**
	 * Returns true only when the query runs and finds no other process for the same HR id whose
	 * request is in one of the listed statuses and overlaps the given range; requests in other
	 * statuses are ignored. Any exception leaves answer false. The date columns are compared as
	 * text, so the dates must be in a sortable format such as yyyy-MM-dd.
	 */
	private static boolean P0056CheckHolidayDates(String data_urlopu_od, String data_urlopu_do, 
			String hr_ip, String processId) {
		Connection conn = null;
		boolean answer = false;
		try {
			conn = InternalDataBase.connect();
			// A request overlaps when its range contains the new start, contains the new end, or
			// lies inside the new range. For example, an existing request for days 10–15 and a new
			// one for 12–20 overlap because 12 falls inside 10–15.
			String query = "SELECT * FROM pm_idx_wniosek_urlopowy WHERE wnioskujacy_hr_ip='@hr_ip@' AND status_wniosku IN " +
					"('0 - Składanie wniosku','1 - Oczekiwanie na opinię zastępcy','2 - Oczekiwanie na akceptację','4 - Oczekiwanie na weryfikację działu HR'," +
					"'10 - Wniosek zweryfikowany przez dział HR','11 - Wniosek wprowadzony w systemie kadrowym') AND ((data_nieobecnosci_od<='@data_od@' AND data_nieobecnosci_do>='@data_od@') OR" +
					" (data_nieobecnosci_od<='@data_do@' AND data_nieobecnosci_do>='@data_do@') OR " +
					"(data_nieobecnosci_od>='@data_od@' AND data_nieobecnosci_do<='@data_do@')) AND processId!='@processId@'";
			query = query.replace("@data_od@", escapeSql(data_urlopu_od));
			query = query.replace("@data_do@", escapeSql(data_urlopu_do));
			query = query.replace("@hr_ip@", escapeSql(hr_ip));
			query = query.replace("@processId@", escapeSql(processId));
			List<HashMap<String,String>> results = InternalDataBase.executeQuery(conn, query);
			if(results!=null && results.size() > 0) {
				answer = false;
			} else {
				answer = true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// The connection is released in finally, so it is closed on both success and failure;
			// a failure while disconnecting is only logged.
			if(conn != null) {
	            try {
	            	InternalDataBase.distconnect(conn);
	           } catch (Exception e) {
	        	   log.error(e.getMessage(), e);
	           }
			}
		}
		return answer;
	}
	
	/**
	 * Metoda pytająca o istnienie faktury w buforze (tabela wewnętrzna)
	 * @param nr_dostawcy
	 * @param nr_faktury
	 * @return
	 */
	private static Boolean checkIfExistInBuffor(String nr_dostawcy, String nr_faktury) {
		
		// Returns true when an internal index row has the same nr_faktury_iscala and supplier and
		// is in the status awaiting posting confirmation. Exceptions, including the one
		// String.replace throws for a null value, propagate to the caller, which reports them as a
		// lookup error.
		boolean exist = false;
		
		//sprawdzamy istnienie w buforze. Musi mieć status Oczekiwanie na potwierdzenie księgowania
		String query = "select processid, id_dokumentu, status_faktury from pm_idx_proces_obiegu_faktur WHERE "
				+ "nr_faktury_iscala='@nr_faktury@' AND nr_dostawcy='@nr_kontrahenta@' AND status_faktury = 'Oczekiwanie na potwierdzenie księgowania'";
		query = query.replace("@nr_kontrahenta@", escapeSql(nr_dostawcy));
		query = query.replace("@nr_faktury@", escapeSql(nr_faktury));
		List<HashMap<String,String>> listOfRows = P0056Tools.executeInternalQuery(query);
		if(listOfRows !=null && listOfRows.size() > 0){
			exist = true;
		}
		
		return exist;
	}
	
	//podwaja apostrofy, aby wartość nie mogła zmienić treści zapytania SQL
	private static String escapeSql(String value) {
		// null is returned as null. String.replace then throws on it, and each calling method's
		// catch, or its caller's, turns that into an error result.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Metoda zamieniająca tabele zmiennych na takie, które mogą zostać wpisane do tabeli FlVar
	 * @param caf
	 * @param contextMap
	 * @param colIDs
	 * @return
	 */
    public static List<Map<String,String>> convertFromMapToListOfMaps(CustomActivityForm caf, Map<String,String> contextMap, String[] colIDs) {

    	// Builds table rows from column strings whose cells are joined with ";". After check pads
    	// the columns, the cells are laid out column after column in help, so row i of column j
    	// sits at index counter*j + i. For example, columns a="1;2" and b="x;" give help [1, 2, x,
    	// ""] and counter 2. The rows are then {a=1, b=x} and {a=2, b=""}. Rows whose cells are
    	// all empty are left out.
    	log.debug("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
    	
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        String val = "";


        // check writes padded values back into the contextMap passed in, so the caller's map is
        // changed as well.
        try {
            //metoda check gwarantuje wyrównanie długości tabel
        	contextMap = check(caf, contextMap, colIDs);
            List<String> help = new ArrayList<String>();

         
            int counter =0;

            for (int i = 0; i < colIDs.length; i++) {
            	
                 val = contextMap.get(colIDs[i]);
            if(val == null)
            {
            	log.debug(colIDs[i] +" ==  null");
            	val = getValueStr(caf, colIDs[i]);
            }
            // The -1 limit keeps trailing empty cells, so "x;" counts as two cells and stays
            // aligned with the other columns.
            String[] tab = val.toString().split(";",-1);

                for (int j = 0; j < tab.length; j++)
                {
                    //wpisujemy po kolei wartosci z kolumn
                    help.add(tab[j]);
                }
            }

            //liczba wierszy
            counter= help.size()/colIDs.length;



            // counter is the total cell count divided by the column count. An empty colIDs array
            // divides by zero, which is caught below, and the method returns an empty list.
            for(int i = 0; i < counter; i++)
            {
                Map<String, String> row = new HashMap<String, String>();
                for( int j = 0; j < colIDs.length; j++ )
                {

                //wartości kolumny j leżą kolejno od pozycji counter*j
                row.put(colIDs[j], help.get(((counter*j)+i)));
                }

                // The emptiness test checks only for "", which is safe because cells come from
                // split and are never null.
                boolean bRecordIsEmpty = true;
				Iterator<String> rowIter = row.keySet().iterator();
				while(rowIter.hasNext())
				{
					String key = rowIter.next();
					String value = row.get(key);
					if(!value.equals(""))
					{
						bRecordIsEmpty = false;
						break;
					};
				}

				if(!bRecordIsEmpty)
				{
					results.add(row);
				}
            }

        } catch (Exception e) {
            // On an exception, for example a column found neither in the form nor in the process
            // context, the rows collected so far are returned.
            log.error(e.getMessage(), e);
        }



        return results;
    }

    /**
     * Metoda sprawdzajaca czy połączone wartosci z kolumn są rownej dlugosci
     * @param Map1
     * @param colIDs
     * @return
     */
    private static Map<String,String> check (CustomActivityForm caf, Map<String,String> Map1, String[] colIDs)
    {
    	// Pads every column to the cell count of the longest one by appending ";". For example,
    	// a="1;2;3" and b="x" give max 3, and b becomes "x;;". Only columns that needed padding
    	// are written into Map1. Columns read through getValueStr without padding stay absent from
    	// it, so convertFromMapToListOfMaps fetches them again the same way.
    	log.trace("************************* check(Map<String, Object>, String[]) ********************");

        //najwieksza liczba danych
        int max = 0;
        String val = "";
        try
        {
            //szukamy kolumny o najwiekszej liczbie danych
            for (int i=0;i<colIDs.length;i++)
            {
            	val = Map1.get(colIDs[i]);
                if(val == null)
                {
                	log.debug(colIDs[i] +" ==  null");
                	val = getValueStr(caf, colIDs[i]);
                }
                // The -1 limit makes trailing empty cells count, so padding matches the count used
                // in convertFromMapToListOfMaps.
                String[] tab = val.toString().split(";",-1);
                if (max<tab.length)
                    max=tab.length;
            }

            int counter=0;

            //dla kazdej kolumny dopelniamy do max
            for (int j = 0; j < colIDs.length; j++)
            {
                val = Map1.get(colIDs[j]);
            	if(val == null)
                {
                	log.debug(colIDs[j] +" ==  null");
                	val = getValueStr(caf, colIDs[j]);
                }
                String[] tab = val.toString().split(";",-1);

                counter=tab.length;

                while(counter<max)
                {
                    val = val + ";";
                    Map1.put(colIDs[j], val);
                    counter++;
                }
            }
        }
        catch(Exception e)
        {
        	log.error(e.getMessage(), e);
        }

        return Map1;
    }
    
    /**
     * Returns the form variable when the task carried it, otherwise the value of the same key in
     * the process context. It returns null when neither has it, and a non-String context value
     * throws ClassCastException.
     */
    public static String getValueStr(CustomActivityForm caf, String idx)
	{
    	log.debug("Pobieranie zmiennej o id: " + idx);
		String value = caf.getVariables().get(idx);
        if(value == null)
        {
        	log.debug("Pole bylo nieedytowalne na zadaniu");
        	ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());

        	value = (String) ctx.get(idx);
        }

        log.debug("Zwracana wartosc dla id: " + idx + ", wartosc: " + value);
		return value;
	}
    
    /**
     * Reads a number from the form variable, otherwise from the process context cast to Double. A
     * non-Double context value throws ClassCastException, and a missing one returns null.
     */
    public static Double getValueDbl(CustomActivityForm caf, String idx)
	{
    	log.debug("Pobieranie zmiennej o id: " + idx);
		String value_str = caf.getVariables().get(idx);
		Double value;
        if(value_str != null)
        {
        	if(value_str.equals(""))
        		value_str = "0.0";
        	// An empty form value counts as 0.0, and a decimal comma is accepted, so "12,5" gives
        	// 12.5. Spaces are not removed, so "1 234,5" throws NumberFormatException to the
        	// caller.
        	value = Double.parseDouble(value_str.replace(",", "."));
		} else
        {
        	log.debug("Pole bylo nieedytowalne na zadaniu, pobierane z ctx mapy");
        	ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());

        	value = (Double) ctx.get(idx);
        }

        log.debug("Zwracana wartosc dla id: " + idx + ", wartosc: " + value);
		return value;
	}
}
