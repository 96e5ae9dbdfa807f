/*
 * Runs as an automatic workflow step that fills in and checks invoice data held in the Shark
 * activity and process context maps, then picks the task's next action. execute loads both maps
 * and opens a Hibernate session and transaction. It then calls the complete* helpers, which derive
 * the company, document type, barcode, acceptance path, exchange rates, invoice series, supplier
 * details and invoice type. After that it walks a chain of checks against the external database,
 * the workflow database and virtual tables. Helpers write into the shared maps and later steps
 * read what earlier ones wrote, so the call order in execute matters. A finally block posts any
 * non-blank comment, writes action and status back when the maps were loaded, and ends the
 * transaction and session.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department;
import com.talrarex.util.extension.procesfaktur.datachoosers.Currency;
import com.talrarex.util.extension.procesfaktur.datachoosers.SupplierAccountNumber;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;

@SuppressWarnings({ "deprecation", "unused" })
public class VerifyInvoiceData {

	// Shared log4j logger; the debug lines trace each derived value, so enabling debug shows every
	// step of a verification run.
	public static Logger log = Logger.getLogger(VerifyInvoiceData.class); 

	// Ids of process variables that must be non-blank before any check runs. The list is filled
	// once in the static block and read by checkVariables in list order, which is also the order
	// in which blank names appear in the comment.
	private static List<String> VARIABLES_TO_VALIDATE_IDS = new ArrayList<String>();

	// Virtual table that maps a recipient email address to a company symbol.
	// getEfakturaConfByEmailAddress requires the table and all three columns below to exist before
	// it queries.
	private static String ELECTRONIC_INVOICE_CONF_VTABLE = "pf_efaktura_konfiguracja_katalogow";
	private static String[] ELECTRONIC_INVOICE_CONF_VCOLUMNS = {
		"adres_email", "sciezka_do_katalogu_sieciowego", "symbol_spolki" 
	};
	
	// Virtual table giving the company name for a symbol; getCompanyName reads nazwa_spolki by
	// symbol_spolki.
	private static String COMPANIES_VTABLE = "pf_spolki";
	private static String[] COMPANIES_VCOLUMNS = {
		"symbol_spolki", "nazwa_spolki"
	};

	// Archive document classes and index names used to follow an electronic invoice back to its
	// email: the invoice class, the email-message class, the attachment class, the index holding
	// the message id, and the index holding the recipient address.
	private static final String INCVOICES_DOCCLASS = "Faktury";
	private static final String EMAIL_INVOICE_DOCCLASS = "Wiadomości email - faktury";
	private static final String EMAIL_ATTACHMENTS_DOCCLASS = "Wiadomości email - załączniki";
	private static final String EMAIL_ID_INDEX_NAME = "Id wiadomości email";
	private static final String EMAIL_ADDRESS_INDEX_NAME = "Adres email odbiorcy";;

	//Zmienne do walidacji procesu
	static {
		// The order here sets the order of names in the blank-variables comment. Adding an id
		// makes that variable mandatory for every run that reaches the checks.
		VARIABLES_TO_VALIDATE_IDS.add("nr_kodu_kreskowego");
		VARIABLES_TO_VALIDATE_IDS.add("typ_dokumentu");
		VARIABLES_TO_VALIDATE_IDS.add("symbol_spolki");
		VARIABLES_TO_VALIDATE_IDS.add("id_dostawcy");
		VARIABLES_TO_VALIDATE_IDS.add("nr_wlasny_dokumentu");
		VARIABLES_TO_VALIDATE_IDS.add("seria_faktury");
		VARIABLES_TO_VALIDATE_IDS.add("sciezka_akceptacjidzial");
		VARIABLES_TO_VALIDATE_IDS.add("data_sprzedazy");
		VARIABLES_TO_VALIDATE_IDS.add("waluta");
		VARIABLES_TO_VALIDATE_IDS.add("wym_n_koryg_rej");
	}

	// Entry point called by the workflow tool agent with the process id, activity id and Shark
	// transaction wrapped in AppParameter values. action and status start at the data-completion
	// defaults and change only when every check passes. Any exception in the try block rolls the
	// transaction back, replaces the comment with a generic error text and keeps those defaults.
	public static void execute(AppParameter s_processid, AppParameter s_activityid,
			AppParameter transaction) throws ClassNotFoundException {
		// the_value is cast directly, so the agent must pass strings for both ids and a
		// SharkTransaction as the third parameter, or a ClassCastException escapes before the try
		// block.
		String processId = (String) s_processid.the_value;
		String activityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		log.info("VerifyInvoiceData - processid: "+processId+", "+ "activityid: " +activityId);
		Map<String,Object> activityContextMap = null;
		Map<String,Object> processContextMap = null;		
		// Default route and status. They stay like this whenever a check fails, the maps are
		// missing or an exception occurs, which sends the task back for data completion or
		// registration.
		String action = "uzupelnienie_danych_lub_rejestracja";
		String status = "W rejestracji";
		String commentText = "";
		Session sess = null;
		Transaction tx = null;

		try {	
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			// Both maps are loaded here. Helpers mostly write each derived value into both, and
			// both are saved in the finally block.
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);

			// Both maps must be present and non-empty; otherwise nothing is derived or checked and
			// only an error is logged. If the maps are non-null but empty, the finally block still
			// writes the default action and status into them.
			if(activityContextMap != null && activityContextMap.size()>0 && 
					processContextMap != null && processContextMap.size()>0) {

				//Inicjowanie potrzebnych obiektów.
				SQLFinder sqlFinder = FinderFactory.getSQLFinder();
				// The session reaches the external database queried through
				// ClientUtils.getIfsQueryResults. The transaction opened next is either rolled
				// back in the catch block or committed in the finally block.
				sess = ClientUtils.getIfsSession();
				//Transakcja hibernate do obsługi operacji na IFS.	    
				tx = sess.beginTransaction();

				//Pobranie zmiennych.
				String currentAction = (String) processContextMap.get("Action");
				String documentType = (String) processContextMap.get("typ_dokumentu");	
				// These locals are only passed into the electronic-invoice step, which may replace
				// typ_dokumentu and nr_kodu_kreskowego in the maps; they are not re-read
				// afterwards.
				String barcode = (String) processContextMap.get("nr_kodu_kreskowego");
				//Obsługa faktury elektronicznej oraz ustawienie typu dokumentu i danych spółki.
				electronicInvoiceTaskAndSetCompanyNameDocumentType(
						currentAction, documentType, barcode, activityId, processId, 
						activityContextMap, processContextMap);

				// Read only after the electronic-invoice step, because that step sets
				// symbol_spolki from the barcode or from the email configuration. Every later
				// helper and check uses this value.
				String companySymbol = (String) processContextMap.get("symbol_spolki");
				String acceptancePath_Department = (String) processContextMap.get("sciezka_akceptacjidzial");
				// Copies the acceptance-path columns for this company and department into both
				// maps. doesAcceptancePathExist repeats the same lookup later as a check.
				completeAcceptancePath(currentAction, companySymbol, 
						acceptancePath_Department, activityContextMap, processContextMap);				

				String saleDate = (String) processContextMap.get("data_sprzedazy");
				String currency = (String) processContextMap.get("waluta");
				// Sets data_pk, the exchange-rate dates and the CIT/VAT rates. It does not look at
				// currentAction, so it also runs on the skip action.
				completeCitVatDateAndExchangeRates(saleDate, companySymbol, currency, processContextMap);

				String supplierNip = (String) processContextMap.get("nip_dostawcy");
				String supplierId = (String) processContextMap.get("id_dostawcy");
				String supplierAccount = (String) processContextMap.get("nr_rachunku_dostawcy");
				log.debug("supplierAccount="+supplierAccount);
				// At this point seria_faktury holds the document kind ("Faktura" or another value
				// meaning a correction). completeInvoiceSeries replaces it with FZ, KZ or KZZ.
				String correctiveInvoice = (String) processContextMap.get("seria_faktury");
				String relatedInvoice = (String) processContextMap.get("faktura_odniesienia");				
				completeInvoiceSeries(sess, currentAction, correctiveInvoice, companySymbol, 
						supplierId, relatedInvoice, activityContextMap, processContextMap);

				String invoiceNumber = (String) processContextMap.get("nr_wlasny_dokumentu");
				// Re-read after completeInvoiceSeries so the checks see FZ, KZ or KZZ rather than
				// the document kind held in correctiveInvoice.
				String invoiceSeries = (String) processContextMap.get("seria_faktury");
				// The amounts are stored as Double objects in the map and are unboxed when passed
				// to areGrossNetAmountConsistent.
				Double grossAmount = (Double) processContextMap.get("kwota_brutto");
				Double netAmount = (Double) processContextMap.get("kwota_netto");
				Double vatAmount = (Double) processContextMap.get("kwota_podatku_vat");
				String requiredCorrectiveNoteRegisteringPerson = (String) processContextMap.get("wym_n_koryg_rej");
				String vatRate = (String) processContextMap.get("stawka_podatku_vat");
				// Must run before gr_dostawcow is read below, because this call writes
				// gr_dostawcow from the supplier query.
				completeSupplierDetails(sess, currentAction, companySymbol, supplierNip, 
						supplierId, activityContextMap, processContextMap);
				completeRequiredCorrectiveNoteRegisteringPerson(currentAction, 
						requiredCorrectiveNoteRegisteringPerson, 
						activityContextMap, processContextMap);
				completeVatCode(currentAction, vatRate, activityContextMap, processContextMap);
				// Read after completeSupplierDetails so that a freshly fetched supplier group
				// decides the invoice type.
				String suppliersGroup = (String) processContextMap.get("gr_dostawcow");
				completeInvoiceType(suppliersGroup, activityContextMap, processContextMap);

				//Rozpoczęcie sprawdzania warunków.
				//Każdy niespełniony warunek ustawia treść komentarza, a zadanie wraca 
				//do "Uzupełnienie danych lub rejestracja".
				if(isAccountCorrect(sess, companySymbol, supplierId, supplierAccount, processContextMap)) {

					// Reached only when the account check passed. isAccountCorrect has also
					// rewritten nr_rachunku_dostawcy in the process map into the format the query
					// returned. The checks then run in a fixed order: blank variables, banned
					// supplier, one supplier per NIP, account on the default payment method,
					// unique invoice number, amounts, acceptance path, currency, related invoice.
					// The first failure decides the comment and skips the rest.
					commentText = checkVariables(processContextMap);

					/**
					 * Jeżeli nie wszystkie wymagane zmienne zostały 
					 * wypełnione, komentarz zawiera listę pustych zmiennych.
					 */ 
					if(StringUtils.isBlank(commentText)) {	

						//Pobranie listy zakazanych dostawców.
						Map<String,String> bannedSuppliers = ClientUtils.getBannedSuppliers();	
						/**
						 * Jeżeli id dostawcy figuruje na liście zakazanych dostawców
						 * to ustawiamy treść komentarza, o o tym fakcie i kończymy
						 * zadanie jak po wykryciu niepoprawnych danych.
						 */
						if(bannedSuppliers.containsKey(supplierId)) {
							// For a banned supplier, the text stored for that id in the
							// banned-suppliers map becomes the comment, so the task returns to
							// data completion with that reason.
							commentText = bannedSuppliers.get(supplierId);
						} else {
							/*Jeżeli warunki są spełnione*/
							if(isSupplierUnique(sess, companySymbol, supplierNip, supplierId)) {	

								/*Jeżeli warunki są spełnione*/
								if(isAccountAssignedToDefaultPaymentMethod(sess, companySymbol, supplierAccount)) {

									/*Jeżeli warunki są spełnione*/
									if(isInvoiceNumberUnique(sqlFinder, sess, companySymbol, 
											supplierId, invoiceSeries, invoiceNumber, processId)) {

										/*Jeżeli warunki są spełnione*/
										if(areGrossNetAmountConsistent(grossAmount, netAmount, vatAmount)) {

											/*Jeżeli warunki są spełnione*/
											if(doesAcceptancePathExist(companySymbol, 
													acceptancePath_Department, processContextMap)) {

												/*Jeżeli warunki są spełnione*/
												if(doesCurrencyExistInIfs(sess, companySymbol, currency)) {

													/*Jeżeli warunki są spełnione*/
													if(doesRelatedInvoiceExistsInIfs(sess, invoiceSeries, 
															companySymbol, supplierId, relatedInvoice)) {


														/**
														 * Warunki są spełnione (proces rejestracji przebiegł poprawnie).
														 */
														/**
														 * Jeżeli istnieje przypisany użytkownik w danych procesu 
														 * (zmiennej dyspozytor) to idziemy do zadania Rozdysponowanie faktur.
														 * Jeżeli nie to idziemy do zadania Opis merytoryczny i ustawiamy 
														 * status faktury na "Zarejestrowana".
														 */
														String dispatcher = (String) processContextMap.get("dyspozytor");
														// With every check passed, a non-blank dyspozytor
														// routes to rozdysponowanie_faktur and keeps status
														// W rejestracji. Otherwise the invoice goes to
														// opis_merytoryczny with status Zarejestrowana.
														if(!StringUtils.isBlank(dispatcher)) {
															action = "rozdysponowanie_faktur";
														} else {
															action = "opis_merytoryczny";
															status = "Zarejestrowana";
														}

														/*Jeżeli warunki są spełnione koniec if..; zadanie kończy się powodzeniem.*/

													} else {
														//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
														commentText = "Dla spółki o symbolu: <SYMBOL_SPOLKI>, dla dostawcy id: <ID_DOSTAWCY> nie występuje w IFS faktura odniesienia o numerze: <FAKTURA_ODNIESIENIA>." 
																.replace("<SYMBOL_SPOLKI>", companySymbol)
																.replace("<ID_DOSTAWCY>", supplierId)
																.replace("<FAKTURA_ODNIESIENIA>", relatedInvoice); 
													}

												} else {
													//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
													commentText = "Brak waluty w IFS."; 
												}

											} else {
												//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
												commentText = "Brak ścieżki akceptacji dla <SCIEZKA_AKCEPTACJI_DZIAL>."
														.replace("<SCIEZKA_AKCEPTACJI_DZIAL>", acceptancePath_Department);
											}

										} else {
											//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
											commentText = "Niezgodność wartościowa faktury."; 
										}

									} else {
										//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
										commentText = "Nr faktury <NR_FAKTURY> istnieje już dla dostawcy <ID_DOSTAWCY>, id serii <SERIA_FAKTURY> w firmie <SYMBOL_SPOLKI>."
												.replace("<NR_FAKTURY>", invoiceNumber)
												.replace("<ID_DOSTAWCY>", supplierId)
												.replace("<SERIA_FAKTURY>", invoiceSeries)
												.replace("<SYMBOL_SPOLKI>", companySymbol);
									}

								} else {
									//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
									commentText = "Podany numer rachunku bankowego istnieje w IFS, " +
											"ale nie jest przypisany do domyślnej metody płatności dostawcy."; 
								}

							} else {
								//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
								commentText = "Dla podanego NIP istnieje więcej niż 1 dostawca."; 
							}
						}
					}

				} else {
					//Ustawienie komentarza i ustawienie ścieżki na zadanie Rejestracja lub uzupełnienie danych.
					commentText = "Brak w IFS podanego numeru rachunku dla Dostawcy."; 
				}		

			}else{
				// Only logged here. commentText stays empty, so no comment is added.
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		} catch (Exception e) {
			// rollback leaves the transaction in ROLLED_BACK status, which the finally block tests
			// so that it does not commit afterwards.
			if(tx != null && tx.isActive()) {
				tx.rollback();
			}
			// Replaces any comment set before the failure. The exception's own message, including
			// an InvoiceVerificationException text, reaches only the log.
			commentText = "Wystąpił błąd podczas weryfikacji danych z faktury. " +
					"Skontaktuj się z administratorem w celu rozwiązania problemu.";
			log.error(e.getMessage(), e);
		} finally {
			// A failure while adding the comment is logged and does not stop the maps from being
			// saved.
			if(!StringUtils.isBlank(commentText)) {
				try {
					ClientUtils.addComment(processId, activityId, commentText);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			// On every run where both maps were loaded, including failed checks and exceptions,
			// action and status are written to both maps, so the workflow always receives an
			// explicit next action.
			if(activityContextMap != null && processContextMap != null) {
				log.debug("Ustawianie Action na: " + action);
				activityContextMap.put("Action", action); 
				processContextMap.put("Action", action);
				activityContextMap.put("status", status); 
				processContextMap.put("status", status);
				log.debug("Nr rachunku dostawcy przed zapisem map.");
				log.debug(activityContextMap.get("nr_rachunku_dostawcy"));
				log.debug(processContextMap.get("nr_rachunku_dostawcy"));
				//Ustawienie map kontekstowych.
				log.debug("Zapis mapy kontekstowej zadania i procesu.");
				// Errors while saving the maps are logged and swallowed; the transaction and
				// session below are still finished.
				try {
					SharkClientFunctions.setActivityContextMap(st, processId, activityId, 
							activityContextMap);
					SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				log.debug("Zapis mapy kontenkstowej powiódł się.");
			}
			//Zakończenie transakcji Hibernate.
			if(tx != null && tx.getStatus() != TransactionStatus.COMMITTED && tx.getStatus() != TransactionStatus.ROLLED_BACK) {
				// Commits the transaction opened in execute unless the catch block rolled it back
				// or it is already committed. The session is then closed if it is still open.
				tx.commit();
			}
			if(sess != null && sess.isOpen()) {
				sess.close();
			} 		
		}
	} 

	// Copies the sale date into data_pk. When sale date, company symbol and currency are all
	// non-blank, it also sets both exchange-rate dates to the day before the sale date and looks
	// up the CIT and VAT rates through the Currency data chooser. If any of the three is blank,
	// only data_pk is set. A sale date that ClientUtils.SDF cannot parse throws, and execute ends
	// in the generic error path.
	private static void completeCitVatDateAndExchangeRates(String saleDate, String companySymbol, 
			String currency, Map<String, Object> processContextMap) 
					throws Exception {
		//Ustawienie zmiennej i kursy: data_kursu_cit, data_kursu_vat; 

		/**
		 * Uzupełenienie zmiennej data_kursu_cit na podstawie daty sprzedaży
		 * - 1dzień.
		 */
		log.debug("Ustawienie zmiennej data PK.");
		// data_pk is set unconditionally, so it is overwritten with the sale date, even a blank
		// one, on every run.
		processContextMap.put("data_pk", saleDate);
		log.debug("Ustawianie zmiennych data_kursu_cit, data_kursu_vat, kurs_cit, kurs_vat.");
		log.debug("data_sprzedazy=" + saleDate + ", symbol_spolki=" + companySymbol 
				+ ", waluta=" + currency);
		if(StringUtils.isNotBlank(saleDate) 
				&& StringUtils.isNotBlank(companySymbol) 
				&& StringUtils.isNotBlank(currency)) {

			Date saleDateVal = ClientUtils.SDF.parse(saleDate);
			Calendar c = Calendar.getInstance();
			c.setTime(saleDateVal);    		
			// Calendar.add rolls over month and year boundaries, so a sale on the first of a month
			// gives the last day of the previous month. The same string goes into data_kursu_cit
			// and data_kursu_vat.
			c.add(Calendar.DATE, -1);  
			String exchangeRatesDate = ClientUtils.SDF.format(c.getTime()); 
			log.debug("Data kursów: " + exchangeRatesDate);
			processContextMap.put("data_kursu_cit", exchangeRatesDate);
			processContextMap.put("data_kursu_vat", exchangeRatesDate);

			log.debug("Ustawienie kursów.");
			Currency currencyDc = new Currency();		
			Map<String, String> criteria = new HashMap<String, String>();
			criteria.put("symbol_spolki", companySymbol);
			criteria.put("data_kursu_vat", exchangeRatesDate);
			criteria.put("data_kursu_cit", exchangeRatesDate);
			// The currency is passed as the chooser's free-text query, with company and dates as
			// criteria. All rows are requested, sorted by waluta ascending, and only the first row
			// is used.
			criteria.put("GetDataChooserContentServlet_parameter_query", currency);				
			List<Map<String, String>> exchangeRates = currencyDc.getDataChooserResult(0, 
					Integer.MAX_VALUE, "waluta", "ASC", criteria, new HashMap<String, String>());
			log.debug("Liczba wyników: " + exchangeRates.size());
			// Rates are set only when the first row has both kurs_cit and kurs_vat. Otherwise any
			// kurs_cit and kurs_vat already in the map are left as they were.
			if(exchangeRates.size() > 0 && exchangeRates.get(0).get("kurs_cit") != null 
					&& exchangeRates.get(0).get("kurs_vat") !=null) {
				// Decimal commas are turned into dots so Double.valueOf accepts them, e.g.
				// "4,2567" becomes 4.2567. A value that is still not a number throws
				// NumberFormatException.
				String citExchangeRate = exchangeRates.get(0).get("kurs_cit").replace(",", ".");
				String vatExchangeRate = exchangeRates.get(0).get("kurs_vat").replace(",", ".");
				log.debug("kurs_cit=" + citExchangeRate + ", kurs_vat=" + vatExchangeRate);
				processContextMap.put("kurs_cit", Double.valueOf(citExchangeRate));
				processContextMap.put("kurs_vat", Double.valueOf(vatExchangeRate));
			}
		}
	}

	/**
	 * 
	 * Jeżeli:
	 * 
	 * Jeżeli wykryto fakturę papierową to ustawiamy <Typ dokumentu> na Papierowa
	 * Jeżeli nie (nr kodu kreskowego jest pusty) to:
	 *  -pobierz z maila adres odbiorcy
	 *  -pobierz dla niego konfigurację
	 *  -pobierz z konfigurację wartość w kolumnie <Symbol spółki>
	 *  -Wygenuruj nr zgodnie z instrukcją.
	 * 
	 */
	private static void electronicInvoiceTaskAndSetCompanyNameDocumentType(
			String currentAction, String documentType, String barcode, String activityId, 
			String processId, Map<String, Object> activityContextMap, 
			Map<String, Object> processContextMap) throws InvoiceVerificationException {

		// The whole method is skipped when the action is przekaz_do_opisu_merytorycznego. A blank
		// barcode marks an electronic invoice: its company symbol is found by following document
		// links to the email configuration, and a barcode is generated. A non-blank barcode marks
		// a paper invoice, and its first two characters become the company symbol. Every missing
		// link throws InvoiceVerificationException, which execute turns into the generic error
		// comment.
		String companySymbol = null;
		String companyName = null;
		log.debug("Uzupełnienie <Typ dokumentu>, <Symbol spółki>, <Nazwa spółki>.");
		// equalsIgnoreCase is called on currentAction, so a null Action in the process map makes
		// this throw, and execute ends in the generic error path.
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("barcode=" + barcode);
			if(StringUtils.isBlank(barcode)) {
				log.debug("Kod kreskowy pusty - faktura elektroniczna.");

				// Only the local changes here. It reaches the maps at the end of the method,
				// together with the company symbol.
				documentType = "Elektroniczna";

				/**
				 * Zakładamy interesowanie się jednym dokumentem podłączonym do procesu.
				 */
				DocumentFinder df = FinderFactory.getDocumentFinder();

				DocumentClassService dcs = ServiceFactory.getDocumentClassService();

				// The Faktury class is fetched with its indexes only to confirm that it exists;
				// the invoice document itself comes from the activity below.
				DocumentClass invoicesClass = dcs.getDocumentClass(INCVOICES_DOCCLASS, 
						new String[]{"indexes"});

				if(invoicesClass != null) {
					log.debug("Pobranie dokumentu z klasy: Faktury");
					List<WfDocument> attachedDocuments = df.getDocumentsFromActivity(processId, 
							activityId);

					if(attachedDocuments != null && attachedDocuments.size() !=0) {

						// Only the first attached document is taken as the invoice; any further
						// attachments are ignored.
						WfDocument invoice = attachedDocuments.get(0);

						if(invoice != null) {
							log.debug("Pobranie dokumentu powiodło się.");

							/**
							 * Pobranie indeksu: Nazwa pliku, na podstawie dokumentu wyszukanego 
							 * w klasie: Faktury.
							 * Indefyfikator Nazwy pliku przechowuje identfikator wiadomości, 
							 * której części ląduje w klasie Wiadomości email - załączniki.
							 */

							log.debug("Pobranie indeksu: Nazwa pliku");
							// The Nazwa pliku index value is the key shared with the
							// email-attachment record and is used to find that record in the next
							// class.
							IndexInfo documentIdIndex = invoice.getIndexByName("Nazwa pliku");

							if(documentIdIndex != null) {
								String documentId = (String) invoice.getIndexValue(documentIdIndex.getId());
								log.debug("Pobranie indeksu powiodło się: " + documentId);

								/**
								 * Pobranie dokumentu z klasy: Wiadomości email - załączniki z bazy 
								 * na podstawie id dokumentu (odczytada wcześniej z faktury).
								 */
								log.debug("Pobranie dokumentu z klasy: Wiadomości email - załączniki "
										+ "po identyfikatorze dokumentu.");
								DocumentClass emailAttachmentsClass = dcs.getDocumentClass(
										EMAIL_ATTACHMENTS_DOCCLASS, 
										new String[]{"indexes"});

								if(emailAttachmentsClass != null) {
									Set<DocumentClassIndex> emailAttachmentsIndexes = 
											emailAttachmentsClass.getIndexes();

									if(emailAttachmentsIndexes != null && emailAttachmentsIndexes.size() != 0) {
										DocumentClassIndex documentIdentifierIndex = null;
										// Indexes are matched by name ignoring case, and the first
										// match wins.
										for(DocumentClassIndex dci : emailAttachmentsIndexes) {
											if(dci.getName().equalsIgnoreCase("Nazwa pliku")) {
												documentIdentifierIndex = dci;
												break;
											}
										}
										// Without a Nazwa pliku index in the attachment class the
										// link cannot be followed, so verification ends with an
										// exception.
										if(documentIdentifierIndex != null) {
											List<IndexFilter> indexFilters = new ArrayList<IndexFilter>();
											// Searches the attachment class for the document whose
											// Nazwa pliku equals the invoice's value, which links
											// the invoice back to its attachment record.
											indexFilters.add(new SimpleIndexFilter(documentIdentifierIndex.getId(), documentId, FilterOperator.EQ));
											WfDocument emailAttachment = df.findOneByIndexes(emailAttachmentsClass.getId(), indexFilters);

											if(emailAttachment != null) {
												log.debug("Pobranie dokumentu po indentyfikatorze powiodło się.");
												/**
												 * Pobranie indeksu: Id wiadomości email
												 */
												log.debug("Pobranie indeksu: Id wiadomości email");
												// The attachment record carries the id of the email
												// message it came from. That id is the key into the
												// email-invoice class.
												IndexInfo emailIdIndexEmailAttachments = emailAttachment.getIndexByName("Id wiadomości email");												
												String emailId = (String) emailAttachment.getIndexValue(emailIdIndexEmailAttachments.getId());

												if(!StringUtils.isBlank(emailId)) {       
													log.debug("Pobranie indeksu powiodło się"
															+ "Id wiadomości email: " + emailId);
													/**
													 * Pobranie dokumentu z klasy Wiadomości email - faktury 
													 * za pomocą id wiadomości email.
													 */

													log.debug("Pobranie dokumentu z klasy Wiadomości email " +
															"- faktury po id wiadomości email.");
													DocumentClass emailInvoicesClass = dcs.getDocumentClass(
															EMAIL_INVOICE_DOCCLASS, 
															new String[]{"indexes"});

													if(emailInvoicesClass != null) {
														Set<DocumentClassIndex> emailInvoiceIndexes = emailInvoicesClass.getIndexes();
														if(emailInvoiceIndexes != null && emailInvoiceIndexes.size() != 0) {
															DocumentClassIndex emailIdIndex = null;
															for(DocumentClassIndex dci : emailInvoiceIndexes) {
																if(dci.getName().equalsIgnoreCase(EMAIL_ID_INDEX_NAME)) {
																	emailIdIndex = dci;
																	break;
																}
															}
															if(emailIdIndex != null) {
																// The filter list is rebuilt so that the earlier
																// Nazwa pliku filter does not narrow this second
																// search.
																indexFilters = new ArrayList<IndexFilter>();
																indexFilters.add(new SimpleIndexFilter(emailIdIndex.getId(), emailId, FilterOperator.EQ));
																WfDocument email = df.findOneByIndexes(
																		emailInvoicesClass.getId(), indexFilters);
																if(email != null) {

																	/**
																	 * Dodanie pobranego dokumentu wiadomości email do procesu.
																	 */
																	log.debug("Dodanie dokumentu z wiadomością " +
																			"email faktury do procesu.");
																	DocumentService ds = 
																			ServiceFactory.getDocumentService();
																	// The email document found by message id is attached
																	// to the current process and activity under the user
																	// admin, so it travels with the invoice. This
																	// happens before the configuration lookup below.
																	ds.attachDocumentToProcess(email,
																			"admin", processId, activityId);
																	log.debug("Dodanie powiodło się.");

																	/**
																	 * Pobranie wartości indeksów: Adres email/odbiorcy
																	 */
																	log.debug("Pobranie adres mailowego.");
																	// The recipient address is read from the attachment
																	// record, not from the email document just attached.
																	IndexInfo emailAddressIndex = emailAttachment.getIndexByName(EMAIL_ADDRESS_INDEX_NAME);
																	if(emailAddressIndex != null) {
																		String emailAddress = (String) emailAttachment.getIndexValue(emailAddressIndex.getId());
																		if(!StringUtils.isBlank(emailAddress)) {

																			/**
																			 * Pobranie konfiguracji dla otrzymanego, 
																			 * po przez email, dokumentu. 
																			 */
																			Record electronicInvoiceConf = 
																					getEfakturaConfByEmailAddress(emailAddress);

																			if(electronicInvoiceConf != null) {
																				// Only symbol_spolki from the configuration row is
																				// used.
																				companySymbol = (String) electronicInvoiceConf.getValue("symbol_spolki");

																				if(companySymbol != null) {

																					/**
																					 * Wygeneruj numer kod kreskowy:
																					 * symbol spółki + rok + sekwencja 5-cyfrowa + litera E
																					 */
																					int year = Calendar.getInstance().get(Calendar.YEAR);
																					// The sequence name carries the current year, so
																					// each year draws numbers from its own counter.
																					long sequencerValue = SequenceUtils.nextValue("pm_electronic_invoice_barcode_seq_" + year);
																					DecimalFormat decFormat = new DecimalFormat("00000");
																					// The barcode is symbol + four-digit year + sequence
																					// value padded to five digits + E. For example,
																					// symbol AB with sequence value 42 gives AB, the
																					// year, 00042 and E joined together. DecimalFormat
																					// does not truncate, so values above 99999 print
																					// with more digits.
																					barcode = companySymbol
																							+ year
																							+ decFormat.format(sequencerValue)
																							+ "E";
																					log.debug("Wygenerowany kod kreskowy: " + barcode);
																					// Only the process map receives the generated
																					// barcode; the activity map keeps its previous
																					// value.
																					processContextMap.put("nr_kodu_kreskowego", barcode);
																				} else {
																					throw new InvoiceVerificationException("Symbol spółki pobrany z konfiguracji jest pusty.");
																				}
																			} else {
																				throw new InvoiceVerificationException("Problem z pobraniem " +
																						"konfiguracji eFaktura dla adresu mailowego: " 
																						+ emailAddress);
																			}
																		} else {
																			throw new InvoiceVerificationException("Problem z pobraniem adresu mailowego skrzynki odbiorczej - null/pusty.");
																		}
																	} else {
																		throw new InvoiceVerificationException("Problem z pobraniem indeksu: "
																				+ "Adres email odbiorcy dla klasy: "
																				+ "Wiadomości email - załączniki"
																				+ "- null/pusty.");
																	}
																} else {
																	throw new InvoiceVerificationException("Problem z pobraniem dokumentu z klasy: " 
																			+ "Wiadomości email - faktury " 
																			+ "po id wiadomości email: " + emailId);
																}
															} else {
																throw new InvoiceVerificationException("Problem z pobraniem indeksu " + EMAIL_ID_INDEX_NAME
																		+ " dla klasy dokumentów Wiadomości email - faktury - null/pusty.");
															}
														} else {
															throw new InvoiceVerificationException("Problem z pobraniem indeksów dla " 
																	+ " klasy dokumentów Wiadomości email - faktury - null/puste.");
														} 
													} else {
														throw new InvoiceVerificationException("Problem z pobraniem klasy dokumentów "
																+ EMAIL_INVOICE_DOCCLASS + " - null.");
													}
												} else {
													throw new InvoiceVerificationException("Problem z pobraniem indeksu: "
															+ "Id wiadomości email");
												}
											} else {
												throw new InvoiceVerificationException("Problem z pobraniem dokumentu z klasy: " 
														+ "Wiadomości email - załączniki po identyfikatorze dokumentu: " 
														+ documentId);
											}
										} else {
											throw new InvoiceVerificationException("Problem z pobraniem indeksu "
													+ "Nazwa pliku dla klasy dokumentów " +
													"Wiadomości email - załączniki - null/pusty.");
										}
									} else {
										throw new InvoiceVerificationException("Problem z pobraniem indeksów " +
												"dla  klasy dokumentów: Wiadomości email - załączniki - null/puste.");
									}
								} else {
									throw new InvoiceVerificationException("Problem z pobraniem klasy " +
											"dokumentów Wiadomości email - załączniki - null.");
								}
							} else {
								throw new InvoiceVerificationException("Indeks " + "Nazwa pliku nie istnieje w klasie: " +
										INCVOICES_DOCCLASS);
							}
						} else {
							throw new InvoiceVerificationException("Problem z pobraniem dokumentu " +
									"faktury podłączonej do procesu.");
						}
					} else {
						throw new InvoiceVerificationException("Lista dokumentów podłączonych do procesu jest pusta.");
					}
				} else {
					throw new InvoiceVerificationException("Problem z pobraniem klasy dokumentów: " + 
							INCVOICES_DOCCLASS + " - null.");
				}		 
			} else {
				log.debug("Kod kreskowy: " + barcode + " - faktura papierowa.");
				// Paper invoice: the first two characters of the existing barcode are the company
				// symbol, e.g. AB0012 gives AB. A barcode shorter than two characters throws.
				documentType = "Papierowa";

				//Pobranie z kodu kreskowego je/go pierwszych znaków jako symbol firmy.
				if(barcode.length() >= 2) {
					companySymbol = barcode.substring(0, 2);
				} else {
					throw new InvoiceVerificationException("Kod kreskowy został przekazany z IFS, ale jego "
							+ "długość nie pozwala pobrać symbolu spółki.");
				}
			}

			//Pobranie nazwy spółki z tabeli pf_spolki.
			companyName = getCompanyName(companySymbol);
			// Both invoice kinds must resolve to a company name in pf_spolki. A missing table, a
			// missing row or a blank name aborts verification through the exception.
			if(StringUtils.isBlank(companyName)) {
				throw new InvoiceVerificationException("Problem z pobraniem nazwy spółki dla symbolu: " + companySymbol);
			}

			//Ustawienie wartości zmiennych w mapach kontekstowych.
			log.debug("typ_dokumentu=" + documentType);
			log.debug("symbol_spolki=" + companySymbol);
			log.debug("nazwa_spolki=" + companyName);
			// Document type and company symbol are written to both maps. nazwa_spolki is non-blank
			// by this point, because a blank name has already thrown.
			if(!StringUtils.isBlank(documentType)) {
				activityContextMap.put("typ_dokumentu", documentType);
				processContextMap.put("typ_dokumentu", documentType);
			}
			if(!StringUtils.isBlank(companySymbol)) {
				activityContextMap.put("symbol_spolki", companySymbol);
				processContextMap.put("symbol_spolki", companySymbol);
				if(!StringUtils.isBlank(companyName)) {
					activityContextMap.put("nazwa_spolki", companyName);
				}
				processContextMap.put("nazwa_spolki", companyName);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy ustawianie.");
		}
	}

	/**
	 * Seria faktury.
	 * if else
	 * 	Jeżeli typ faktury faktura zwykła
	 *	ustawiamy wartość FZ
	 *	Jeżeli typ faktury korekta
	 *		Jeżeli faktura odniesienia została opłacona
	 *			ustawiamy wartość KZZ
	 *  	Jeżeli faktura odniesienia nie została opłacona 
	 *			ustawiamy wartość KZ
	 */
	private static void completeInvoiceSeries(Session sess, String currentAction, 
			String correctiveInvoice, String companySymbol, String supplierId, 
			String relatedInvoice, Map<String, Object> activityContextMap, 
			Map<String, Object> processContextMap){
		// Skipped on przekaz_do_opisu_merytorycznego. Otherwise the incoming seria_faktury text
		// decides the series. "Faktura" in any case gives FZ. Anything else is a correction: a
		// non-empty result from the paid-related-invoice query gives KZZ, and an empty or null
		// result gives KZ.
		String invoiceSeries = null;
		log.debug("Uzupełnienie <Seria faktury>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("correctiveInvoice=" + correctiveInvoice + ", companySymbol=" + companySymbol 
					+ ", supplierId=" + supplierId + ", relatedInvoice=" + relatedInvoice);
			if(correctiveInvoice.equalsIgnoreCase("Faktura")) {
				log.debug("Faktura.");
				invoiceSeries  = "FZ";
			} else {
				log.debug("Korekta.");
				// A correction is matched by company, supplier and related invoice number.
				// mappings is empty because only the presence of rows matters.
				List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
				ifsQueryParams.add(new ClientQueryParam("faktura_odniesienia", relatedInvoice));
				List<String> mappings = new ArrayList<String>();
				List<Map<String, String>> results = 
						ClientUtils.getIfsQueryResults(sess, "PF - Faktura odniesienia zapłacona", 
								ifsQueryParams, mappings);
				boolean isRelatedInvoicePaid = false;
				if(results != null && results.size() > 0) {
					isRelatedInvoicePaid = true;
				}
				if(!isRelatedInvoicePaid) {
					invoiceSeries = "KZ";
				} else {
					invoiceSeries = "KZZ";
				}
			}
			log.debug("seria_faktur=" + invoiceSeries);
			if(!StringUtils.isBlank(invoiceSeries)) {
				activityContextMap.put("seria_faktury", invoiceSeries);
				processContextMap.put("seria_faktury", invoiceSeries);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy ustawianie.");
		}
	}

	/**
	 * Metoda implementująca sprawdzenie  w IFS istnienia faktury odniesienia dla
	 * korekty. Dla serii FZ (faktura zwykła) sprawdzenie jest pomijane.
	 */
	private static boolean doesRelatedInvoiceExistsInIfs(Session sess, String invoiceSeries, 
			String companySymbol, String supplierId, String relatedInvoice){
		// FZ, in any case, passes without a query. KZ and KZZ need at least one row from the
		// related-invoice existence query for the same company, supplier and related invoice
		// number.
		boolean doesRelatedInvoiceExists = false;

		if(invoiceSeries.equalsIgnoreCase("FZ")) {
			doesRelatedInvoiceExists = true;
		} else {
			log.debug("Sprawdzanie dla spółki o symbolu: " + companySymbol + ", " +
					"dla dostawcy o id: " + supplierId + " istnieje faktura odniesienia " +
					"o numerze: " + relatedInvoice);
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			ifsQueryParams.add(new ClientQueryParam("faktura_odniesienia", relatedInvoice));
			List<String> mappings = new ArrayList<String>();
			List<Map<String, String>> results = 
					ClientUtils.getIfsQueryResults(sess, "PF - Faktura odniesienia istnieje w IFS", 
							ifsQueryParams, mappings);
			if(results != null && results.size() > 0) {
				log.debug("Faktura odniesienia istnieje w IFS.");
				doesRelatedInvoiceExists = true;
			} else {
				log.debug("Faktura odniesienia nie istnieje w IFS.");
			}
		}	
		return doesRelatedInvoiceExists;
	}

	// Builds the comment listing blank required variables, or returns an empty string when all are
	// filled; execute treats an empty result as passing. Each blank id is turned into a display
	// name by ClientUtils.getVarNameById, and the names are joined with " >, < ".
	private static String checkVariables(Map<String, Object> processContextMap ){
		StringBuilder commentBuilder = new StringBuilder();

		log.debug("Sprawdzenie czy zmienne niezbędne do sprawdzenia warunków są puste.");
		for(String variableId : VARIABLES_TO_VALIDATE_IDS) {
			// Values are cast to String, so each listed variable is expected to be a string in the
			// process map.
			String variableValue = (String) processContextMap.get(variableId);
			if(StringUtils.isBlank(variableValue)) {
				if(commentBuilder.length() > 0) {
					commentBuilder.append(" >, < "); 
				}
				commentBuilder.append(ClientUtils.getVarNameById("kopex", "proces_faktur", variableId));
			} 
		}
		if(commentBuilder.length() > 0) {
			// A comma is taken to mean at least two names, because the separator contains one. One
			// blank name gives "Zmienna: < name > jest pusta."; two give "Zmienne: < a >, < b > są
			// puste.". Either form is followed by the note that the checks are impossible.
			if(commentBuilder.indexOf(",") == -1) {
				commentBuilder.insert(0, "Zmienna: < ").append(" > jest pusta.");
			} else {
				commentBuilder.insert(0, "Zmienne: < ").append(" > są puste.");
			}
			commentBuilder.append(" Sprawdzenie warunków jest niemożliwe.");
		}

		return commentBuilder.toString();
	}

	/**
	 * Sprawdzenie w IFS, czy dla podanego NIP istnieje tylko jeden dostawca.
	 */
	private static boolean isSupplierUnique(Session sess, String companySymbol,
			String supplierNip, String supplierId) {
		// A blank NIP passes without a query. Otherwise the supplier query for company, NIP and
		// supplier id must return exactly one row; zero rows, several rows or null all fail with
		// the more-than-one-supplier comment.
		boolean isSupplierUnique = false;

		//Warunek nie uzupełnienia NIP jest traktowany jako warunek spełniony.
		if(StringUtils.isBlank(supplierNip)) {
			isSupplierUnique = true;
		} else {
			log.debug("Sprawdzanie czy dla podanego numeru NIP występuje więcej " +
					"wpisów dla dostawcy: symbol_spolki=" + companySymbol + " nip_dostawcy=" 
					+ supplierNip + ", id_dostawcy=" + supplierId);
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("nip_dostawcy", supplierNip));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			List<String> mappings = new ArrayList<String>();
			List<Map<String, String>> results = 
					ClientUtils.getIfsQueryResults(sess, "PF - Unikalny dostawca", 
							ifsQueryParams, mappings);
			if(results != null && results.size() == 1) {
				log.debug("Dla dostawcy występuje tylko jeden wpis w IFS.");
				isSupplierUnique = true;
			} else {
				log.debug("Dla dostawcy występuje więcej wpisów w IFS.");
			}
		}

		return isSupplierUnique;
	}

	/**
	 * Sprawdzenie w bazie IFS istnienia rachunku danego dostawcy.
	 */
	private static boolean isAccountCorrect(Session sess, String companySymbol, 
			String supplierId, String account, Map<String, Object> contextMap) {

		// A blank account passes. Otherwise spaces are removed before the query, e.g. "12 3456
		// 7890" is sent as "1234567890". When a row matches, the account as returned in the first
		// row replaces nr_rachunku_dostawcy in the given map, which is the process map when called
		// from execute. No row means failure.
		boolean isPoprawny_nr_rachunku_dostawcy = false;
		//Warunek: brak podania nr konta jest traktowany jako warunek spełniony.
		if(StringUtils.isBlank(account)) {
			isPoprawny_nr_rachunku_dostawcy = true;
		} else {
			log.debug("Sprawdzanie występuje konto dla dostawcy w danej spółce, " +
					"symbol_spolki=" + companySymbol + ", id_dostawcy=" + supplierId + 
					", nr_rachunku_dostawcy=" + account);
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			ifsQueryParams.add(new ClientQueryParam("nr_rachunku_dostawcy", 
					account.replace(" ", "")));
			List<String> mappings = new ArrayList<String>();
			// The mapping names the column read back from the first row.
			mappings.add("nr_rachunku_dostawcy");
			List<Map<String, String>> results = 
					ClientUtils.getIfsQueryResults(sess, 
							"PF - Poprawny numer rachunku dostawcy",
							ifsQueryParams, mappings);
			if(results != null && results.size() > 0) {
				log.debug("Nr konta występuje dla dostawcy w IFS.");
				isPoprawny_nr_rachunku_dostawcy = true;
			//Ustawienie w mapach kontekstowych nr rachunku w odpowiednim formacie.	
				log.debug("Ustawienie numeru rachunku w poparwnym formacie.");
				Map<String, String> ifsQueryResult = results.get(0);				
				contextMap.put("nr_rachunku_dostawcy", ifsQueryResult.get("nr_rachunku_dostawcy"));
			} else {
				log.debug("Brak danego nr konta dla dostawcy w IFS.");
			}
		}
		return isPoprawny_nr_rachunku_dostawcy;
	}

	/**
	 * Sprawdza czy podany numer konta jest przypisany do domyślnej metody 
	 * płatności firmy. Domyślna metoda płatności dla danej spółki pobierana 
	 * jest przez SupplierAccountNumber.getDefaultPaymentWay. 
	 * 
	 * @throws InvoiceVerificationException gdy brak domyślnej metody płatności
	 */
	private static boolean isAccountAssignedToDefaultPaymentMethod(Session sess, 
			String companySymbol, String account) throws InvoiceVerificationException {
		// A blank account passes. Otherwise the company's default payment way from
		// SupplierAccountNumber must be non-blank, or InvoiceVerificationException is thrown and
		// execute reports the generic error instead of a check failure. With a payment way
		// present, any row from the query for company, payment way and space-free account passes.
		boolean isAccountAssignedToDefaultPaymentMethod = false;

		if(StringUtils.isBlank(account)) {
			isAccountAssignedToDefaultPaymentMethod = true;
		} else {
			String defaultPaymentWay = SupplierAccountNumber.getDefaultPaymentWay(companySymbol);

			if(StringUtils.isNotBlank(defaultPaymentWay)) {
				log.debug("Sprawdzanie czy podane konto jest przypisane do domyślnej " +
						"metody płatności: symbol_spolki=" + companySymbol 
						+ ", metoda_platnosc=" + defaultPaymentWay + ", nr_rachunku_dostawcy=" 
						+ account);

				List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("metoda_platnosci", defaultPaymentWay));
				ifsQueryParams.add(new ClientQueryParam("nr_rachunku_dostawcy", 
						account.replace(" ", "")));
				List<String> mappings = new ArrayList<String>();
				List<Map<String, String>> results = 
						ClientUtils.getIfsQueryResults(sess, 
								"PF - Nr rachunku przypisany do domyślnej metody płatności",
								ifsQueryParams, mappings);
				if(results != null && results.size() > 0) {
					log.debug("Nr konta jest przypisany do domyślnej metody płatności.");
					isAccountAssignedToDefaultPaymentMethod = true;
				} else {
					log.debug("Nr konta nie jest przypisany do domyślnej metody " +
							"płatności.");
				}
			} else {
				throw new InvoiceVerificationException("Brak domyślnej metody płatności "
						+ "dla spółki o symbolu:" + companySymbol);
			}
		}
		return isAccountAssignedToDefaultPaymentMethod;
	}

	/**
	 * Sprawdza, czy nie istnieje już faktura o tym samym numerze dla
	 * danego dostawcy (parametr: id_dostawcy), spółki (parametr: symbol_spolki) i takiej 
	 * samej serii (parametr: seria_faktury).
	 * 
	 * Sprawdzenia w 2 miejscach: w systemie PlusWorkflow oraz w IFS.
	 */
	private static boolean isInvoiceNumberUnique(SQLFinder sqlFinder, Session sess, 
			String companySymbol, String supplierId, String invoiceSeries, 
			String invoiceNumber, String processId) 
					throws Exception {

		// Uniqueness is checked in two places. First the named SQL query runs on the workflow
		// database, with trimmed values and the current process id. Only if that finds nothing
		// does the query run on the external database, with untrimmed values. A row from either
		// source marks the number as a duplicate.
		boolean isNumberWlasneUnique = false;

		log.debug("Sprawdzanie czy dla spółki o symbolu: " + companySymbol + ", dla dostawcy: "
				+ supplierId + ", istnieje już faktura z serii: " + invoiceSeries 
				+ ", o numerze: " + invoiceNumber + ".");
		log.debug("W systemie PlusWorkflow.");
		String isInvoiceUniquePWQuery = ClientUtils.getQueryFromDB(sqlFinder, 
				"PF - Unikalny nr faktury (PW)");
		SQLBuilder getQueryBuilder = new SQLBuilder(isInvoiceUniquePWQuery);
		// trim is called on each value, so all four must be non-null. checkVariables has already
		// required symbol, supplier id, series and number to be non-blank before this check runs.
		getQueryBuilder.setParameter("symbol_spolki", companySymbol.trim());
		getQueryBuilder.setParameter("id_dostawcy", supplierId.trim());		
		getQueryBuilder.setParameter("seria_faktury", invoiceSeries.trim());
		getQueryBuilder.setParameter("nr_wlasny_dokumentu", invoiceNumber.trim());
		getQueryBuilder.setParameter("process_id", processId);
		
		List<Map<String, Object>> pwQueryResults =  sqlFinder.find(getQueryBuilder);
		log.debug("Liczba wyników zapytania: " + pwQueryResults.size());
		if(pwQueryResults == null || pwQueryResults.size() == 0) {
			log.debug("W systemie IFS.");
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			ifsQueryParams.add(new ClientQueryParam("seria_faktury", invoiceSeries));
			ifsQueryParams.add(new ClientQueryParam("nr_wlasny_dokumentu", invoiceNumber));
			List<String> mappings = new ArrayList<String>();
			List<Map<String, String>> ifsQueryResults = 
					ClientUtils.getIfsQueryResults(sess, 
							"PF - Unikalny nr faktury (IFS)", ifsQueryParams, mappings);
			log.debug("Liczba wyników zapytania: " + ifsQueryResults.size());
			if(ifsQueryResults == null || ifsQueryResults.size() == 0) {		
				isNumberWlasneUnique = true;
			}
		}	
		return isNumberWlasneUnique;
	}

	/**
	 * Sprawdzanie czy spełniony jest warunek:
	 * 
	 * KwotaBrutto == KwotaNetto + KwotaVat
	 * Ze zmiennych procesu weźmy: kwota_brutto, kwota_netto, kwota_podatku_vat
	 */
	private static boolean areGrossNetAmountConsistent(double grossAmount,
			double netAmount, double vatAmount) {
		log.debug("Sprawdzanie zależności między kwotą netto, vat i brutto.");
		log.debug("kwota_netto=" + netAmount + ", kwota_vat=" + vatAmount 
				+ ", kwota_brutto" + grossAmount);
		// Gross is rounded to two decimals and compared with == to MathFunctions.add of net and
		// VAT at scale 2. For example, net 100.00 and VAT 23.00 match gross 123.00 but not 123.01;
		// no tolerance is allowed beyond the rounding.
		return (MathFunctions.round(grossAmount, 2) == 
				MathFunctions.add(netAmount, vatAmount, 2)) ? true : false;
	}

	/**
	 * Sprawdza czy istnieje taka ścieżka akceptacji dla spółki w tabeli zewnętrznej.
	 */
	private static boolean doesAcceptancePathExist(String companySymbol,
			String acceptancePath_Department, Map<String, Object> processContextMap) {
		// Repeats the data-chooser lookup from completeAcceptancePath and passes when at least one
		// row comes back for the company and the department text.
		boolean doesAcceptancePathExist = false;
		log.debug("Sprawdzanie czy w tabeli zewnętrzenej dla spółki: " + companySymbol 
				+ " istnieje" + " ścieżka akceptacji: " + acceptancePath_Department);
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("symbol_spolki", companySymbol);			
		criteria.put("GetDataChooserContentServlet_parameter_query", acceptancePath_Department);			
		AcceptancePath_Department acceptancePathDepartmentDC = new AcceptancePath_Department();
		List<Map<String, String>> acceptancePaths = 
				acceptancePathDepartmentDC.getDataChooserResult(0, Integer.MAX_VALUE, 
						"sciezka_akceptacjidzial", "ASC", criteria, new HashMap<String, String>());
		if(acceptancePaths != null && acceptancePaths.size() > 0) {
			log.debug("Ścieżka akceptacji istnieje.");
			doesAcceptancePathExist = true;
		} 
		return doesAcceptancePathExist;
	}

	/**
	 * Czy istnieje waluta w bazie IFS.
	 */
	private static boolean doesCurrencyExistInIfs(Session sess, 
			String companySymbol, String currency) {
		boolean doesCurrencyExistInIfs = false;
		log.debug("Sprawdzanie czy istnieje waluta w IFS.");
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		// The currency is lower-cased before the query, e.g. EUR is sent as eur. checkVariables
		// has already ensured that waluta is non-blank.
		ifsQueryParams.add(new ClientQueryParam("waluta", currency.toLowerCase()));
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> ifsQueryResults = 
				ClientUtils.getIfsQueryResults(sess, "PF - Waluta istnieje w IFS",
						ifsQueryParams, mappings);
		if(ifsQueryResults != null && ifsQueryResults.size() > 0) {		
			doesCurrencyExistInIfs = true;
		}
		return doesCurrencyExistInIfs;
	}

	/**
	 * Uzupełnienie nazwy dostawcy, adresu dostawcy, grup dostawców.
	 */
	private static void completeSupplierDetails(Session sess, 
			String currentAction, String companySymbol, String supplierNip,
			String supplierId, Map<String, Object> activityContextMap,  
			Map<String, Object> processContextMap) {
		// Skipped on przekaz_do_opisu_merytorycznego. Otherwise queries supplier data by company,
		// NIP and supplier id, and copies nazwa_dostawcy, adres_dostawcy and gr_dostawcow from the
		// first row into both maps. Each value is copied only when non-blank, so a blank column
		// keeps the previous map value, and no row leaves the maps unchanged.
		log.debug("Uzupełnienie danych dostawcy.");
		log.debug("supplierId=" + supplierId);
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("nip_dostawcy", supplierNip));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			List<String> mappings = new ArrayList<String>();
			mappings.add("nazwa_dostawcy");
			mappings.add("adres_dostawcy");
			mappings.add("gr_dostawcow");
			List<Map<String, String>> ifsQueryResults = 
					ClientUtils.getIfsQueryResults(sess, "PF - Dane dostawcy", 
							ifsQueryParams, mappings);
			if(ifsQueryResults != null && ifsQueryResults.size() > 0) {
				Map<String, String> ifsQueryResult = ifsQueryResults.get(0);
				String val = null;
				// mappings serves both as the list of requested columns and as the map keys
				// written, so adding a column here adds a process variable of the same name.
				for(String mapping : mappings) {
					val = ifsQueryResult.get(mapping);
					log.debug(mapping + "=" + val);
					if(!StringUtils.isBlank(val)) {
						activityContextMap.put(mapping, val);
						processContextMap.put(mapping, val);
					}
				}
			}
		}else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	// Skipped on przekaz_do_opisu_merytorycznego. Otherwise looks up acceptance paths for the
	// company, with the department text as the chooser query. Every column of the chosen row
	// except sciezka_akceptacjidzial and opis is copied into both maps when non-blank.
	private static void completeAcceptancePath(String currentAction, 
			String companySymbol, String acceptancePath_Department,
			Map<String, Object> activityContextMap, Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie ścieżki akceptacji.");
		log.debug("acceptancePath_Department=" + acceptancePath_Department);
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			Map<String, String> criteria = new HashMap<String, String>();
			criteria.put("symbol_spolki", companySymbol);			
			criteria.put("GetDataChooserContentServlet_parameter_query", 
					acceptancePath_Department);			
			AcceptancePath_Department acceptancePathDepartmentDC 
			= new AcceptancePath_Department();
			List<Map<String, String>> acceptancePaths = 
					acceptancePathDepartmentDC.getDataChooserResult(0, 
							Integer.MAX_VALUE, "sciezka_akceptacjidzial", "ASC", criteria, 
							new HashMap<String, String>());
			if(acceptancePaths != null && acceptancePaths.size() > 0) {
				int index = 0;
				// With several rows, the first whose sciezka_akceptacjidzial equals the department
				// ignoring case is used, otherwise the first row. For example, rows DZ-A and DZ
				// for department dz pick DZ at index 1.
				if(acceptancePaths.size() > 1) {
					for(int i = 0; i < acceptancePaths.size(); i++) {
						if(acceptancePaths.get(i).get("sciezka_akceptacjidzial")
								.equalsIgnoreCase(acceptancePath_Department)) {
							index = i;
							break;
						}
					}
				}
				Map<String, String> acceptancePath = acceptancePaths.get(index);
				String columnVal = null;
				for(String key : acceptancePath.keySet()) {
					if(!key.equalsIgnoreCase("sciezka_akceptacjidzial") 
							&& !key.equalsIgnoreCase("opis")) {
						columnVal = acceptancePath.get(key);

						// Two columns are written under different variable keys:
						// akceptujacy_do_ksiegowania becomes akceptujacy_do_ksiegowa, and
						// osoba_merytoryczna_login becomes osoba_merytoryczna_logi. Reassigning
						// key only changes the key written and does not affect the iteration over
						// keySet.
						if(key.equalsIgnoreCase("akceptujacy_do_ksiegowania")) {
							key = "akceptujacy_do_ksiegowa";
						}
						if(key.equalsIgnoreCase("osoba_merytoryczna_login")) {
							key = "osoba_merytoryczna_logi";
						}

						log.debug(key + "=" + columnVal); 
						if(!StringUtils.isBlank(columnVal)) {
							activityContextMap.put(key, columnVal);
							processContextMap.put(key, columnVal);
						}
					}
				}
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	/**
	 * Jeżeli sprawdzeniu zostaje poddana faktura otrzymana z programu ReadSoft:
	 * 
	 * Jeżeli pole zawiera N to 
	 * wym_n_koryg_rej = Nie
	 * Jeżeli pole zawiera cokolwiek innego to
	 * wym_n_koryg_rej = Tak
	 */
	private static void completeRequiredCorrectiveNoteRegisteringPerson(
			String currentAction, 
			String requiredCorrectiveNoteRegisteringPersonFromReadSoft,
			Map<String, Object> activityContextMap, 
			Map<String, Object> processContextMap) {
		// Skipped on przekaz_do_opisu_merytorycznego. Otherwise any N or n in the incoming value
		// gives Nie, and anything else, including an empty string, gives Tak; e.g. N gives Nie and
		// T gives Tak. contains is called on the value, so null throws. The result is always
		// non-blank, so wym_n_koryg_rej then passes checkVariables.
		String requiredCorrectiveNoteRegisteringPerson = null;
		log.debug("Uzupełnienie <Wymagana nota korygująca (Rejestrująca)>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("requiredCorrectiveNoteRegisteringPersonFromReadSoft=" 
					+ requiredCorrectiveNoteRegisteringPersonFromReadSoft);
			if(!requiredCorrectiveNoteRegisteringPersonFromReadSoft.contains("N") 
					&& !requiredCorrectiveNoteRegisteringPersonFromReadSoft.contains("n")) {
				requiredCorrectiveNoteRegisteringPerson = "Tak";
			} else {
				requiredCorrectiveNoteRegisteringPerson = "Nie";
			}
			log.debug("wym_n_koryg_rej=" + requiredCorrectiveNoteRegisteringPerson);
			if(!StringUtils.isBlank(requiredCorrectiveNoteRegisteringPerson)) {
				activityContextMap.put("wym_n_koryg_rej", requiredCorrectiveNoteRegisteringPerson);
				processContextMap.put("wym_n_koryg_rej", requiredCorrectiveNoteRegisteringPerson);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	// Skipped on przekaz_do_opisu_merytorycznego. Otherwise a non-blank stawka_podatku_vat is
	// copied unchanged into kod_podatku_vat in both maps; a blank rate leaves the previous code.
	private static void completeVatCode(String currentAction, 
			String vatRate, Map<String, Object> activityContextMap, 
			Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie <Kod podatku VAT>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("kod_podatku_vat=" + vatRate);
			if(!StringUtils.isBlank(vatRate)) {
				activityContextMap.put("kod_podatku_vat", vatRate);
				processContextMap.put("kod_podatku_vat", vatRate);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}
	
	// Runs on every action and always overwrites typ_faktury in both maps. Exactly PK in any case,
	// or a case-sensitive prefix PK-, ZK, SK or PP, gives Krajowa; anything else gives
	// Zagraniczna. For example, PK-01 and SK1 are Krajowa, while pk-01 and ZZ are Zagraniczna. A
	// null group throws on equalsIgnoreCase.
	private static void completeInvoiceType(String suppliersGroup, 
			Map<String, Object> activityContextMap, 
			Map<String, Object> processContextMap) {
		/**
		 * Typ Faktury
			wartość wyliczana na podstawie zmiennej GrDostawcow
			Jeśli GrDostawcow to PK lub zaczyna się od PK-, ZK, SK, PP - Krajowa
			Pozostałe - Zagraniczna
		 */
		log.debug("Uzupełnienie <Typ faktury>.");
		log.debug("supplierGroup=" + suppliersGroup);
		String invoiceType = "Krajowa";
		if(!suppliersGroup.equalsIgnoreCase("PK") && !suppliersGroup.startsWith("PK-") 
				&& !suppliersGroup.startsWith("ZK") && !suppliersGroup.startsWith("SK")
				&& !suppliersGroup.startsWith("PP")) {
			invoiceType = "Zagraniczna";
		}
		log.debug("typ_faktury=" + invoiceType);
		activityContextMap.put("typ_faktury", invoiceType);
		processContextMap.put("typ_faktury", invoiceType);
	}

	// Checked exception raised for missing configuration or broken document links in the
	// electronic-invoice step, and for a missing default payment way. execute catches it together
	// with every other exception, so its message reaches only the log.
	private static class InvoiceVerificationException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvoiceVerificationException(String message){
			super(message);
		}
	}

	// Returns the first configuration row whose adres_email equals the given address. It returns
	// null, logging an error, when the virtual table or one of its three columns is missing or
	// when no row matches. The electronic-invoice step treats null as a failure and throws.
	public static Record getEfakturaConfByEmailAddress(String emailAddress) {
		Record result = null;
		log.debug("Pobranie konfiguracji eFaktura dla adres email: " + emailAddress);
		if(ClientUtils.checkIfVTableAndVColumnsExists(ELECTRONIC_INVOICE_CONF_VTABLE, ELECTRONIC_INVOICE_CONF_VCOLUMNS)) {
			Map<String,String> conditions = new HashMap<String, String>();
			conditions.put("adres_email", emailAddress);
			List<Record> records = VRecord.getRecordsWhere(ELECTRONIC_INVOICE_CONF_VTABLE, conditions);
			if(records != null && records.size() > 0) {
				result = records.get(0);
			} else {
				log.error("Nie znaleziono rekordu w tabeli: " + ELECTRONIC_INVOICE_CONF_VTABLE
						+ " gdzie adres_email=" + emailAddress);
			}
		} else {
			log.error("Brak tabeli: " + ELECTRONIC_INVOICE_CONF_VTABLE + " lub jednej z kolumn " 
					+ Arrays.asList(ELECTRONIC_INVOICE_CONF_VCOLUMNS).toString() + ".");
		}
		return result;
	}

	// Returns nazwa_spolki from the first pf_spolki row for the symbol, or null when the table or
	// a column is missing or no row matches. The caller turns a null or blank name into an
	// exception.
	private static String getCompanyName(String companySymbol
			) {
		String companyName = null;
		log.debug("Pobranie nazwy spółki dla symbolu: " + companySymbol);
		if(ClientUtils.checkIfVTableAndVColumnsExists(COMPANIES_VTABLE, COMPANIES_VCOLUMNS)) {
			Map<String,String> conditions = new HashMap<String, String>();
			conditions.put("symbol_spolki", companySymbol);
			List<Record> records = VRecord.getRecordsWhere(COMPANIES_VTABLE, conditions);
			if(records != null && records.size() > 0) {
				companyName = (String) records.get(0).getValue("nazwa_spolki");
			} else {
				log.error("Nie znaleziono rekordu w tabeli: " + COMPANIES_VTABLE
						+ " gdzie symbol_spolki=" + companySymbol);
			}
		} else {
			log.error("Brak tabeli: " + COMPANIES_VTABLE + " lub jednej z kolumn " 
					+ Arrays.asList(COMPANIES_VCOLUMNS).toString() + ".");
		}
		return companyName;
	}
}
