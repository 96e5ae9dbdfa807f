/*
 * Posts a supplier invoice held in a workflow process into IFS through a chain of stored procedure
 * calls, then writes the outcome back into the workflow. execute loads the activity and process
 * context maps and opens one Hibernate session and transaction. It then runs the head, item,
 * posting/purchase-receipt, payment-plan and commit steps in that order, and every step after the
 * head uses the LOAD_ID the head step returns. Each step describes its procedure arguments as a
 * list of ParamToSend objects, which turn context values (often semicolon-separated, one segment
 * per row) into typed single values or per-row lists. Any failure rolls the transaction back and
 * adds a comment, and the finally block always stores the chosen "Action" in both maps when they
 * exist.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.SupplierAccountNumber;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Has only static members; execute is the entry point, and the private helpers and nested types
 * serve it.
 */
public class BookingInterface {
    
	/**
	 * Shared by execute and every helper below for progress and error logging.
	 */
	public static Logger log = Logger.getLogger(BookingInterface.class);
    
    /**
     * Reports its result only through the context maps: "Action" decides the next workflow step,
     * and on success "nr_pk" and "status" are set too. The three casts below run before the try
     * block, so a parameter of the wrong type throws straight out of the method, and no comment or
     * Action is written.
     */
    public static void execute(
    		final AppParameter s_processid,
            final AppParameter s_activityid,
            final AppParameter transaction) throws ClassNotFoundException {

        final String processId = (String) s_processid.the_value;
        final String activityId = (String) s_activityid.the_value;
        final SharkTransaction st = (SharkTransaction) transaction.the_value;
        log.info("BookingInterface - processid: " + processId + ", activityid: " + activityId);
        Map<String, Object> activityContextMap = null;
        Map<String, Object> processContextMap = null;
        Session sess = null;
        Transaction tx = null;
        // Stays as the result on every failure path and when the maps are missing, because finally
        // writes whatever this holds at that point.
        String action = "poprawa_bledu_ksiegowego";
        // Set only by the catch blocks; finally adds a workflow comment only when this is
        // non-blank.
        String commentText = "";
        try {
        	
        	log.debug("Pobieranie map kontekstowych zadania i procesu.");
        	// Fetched inside the try block so that a failure here goes to the generic catch and
        	// gets a comment like any other error.
        	activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
        	processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
        	
        	// Both maps must be non-null and non-empty. If one is empty but neither is null,
        	// finally still writes the default Action into both and saves them.
        	if(activityContextMap != null && activityContextMap.size() > 0 &&
        			processContextMap != null && processContextMap.size() > 0) {
        		
        		String voucherInfo = null;
        		
        		// All helpers get this same session, so every IFS call below runs in one
        		// transaction that is either committed or rolled back as a whole.
        		sess = ClientUtils.getIfsSession();
            	tx = sess.beginTransaction();
            	// A blank LOAD_ID skips the remaining steps. The transaction is still committed,
            	// the status is still set, and nr_pk is written as null.
            	String loadId = createInvoiceHeadData(processId, activityId, processContextMap, sess);
            	if(!StringUtils.isBlank(loadId)) {
            		// The order matters: items, postings or receipts, and payment plan all attach
            		// rows to loadId, and commitInIfs then turns that load into a voucher, so it
            		// must come last.
            		createInvoiceItemData(loadId, processContextMap, sess);
            		createInvoicePostAndPurData(loadId, processContextMap, sess);
            		createInvoicePayPlanData(loadId, processContextMap, sess);
            		voucherInfo = commitInIfs(loadId, processContextMap, sess);
            	}
            	// Reached only if every helper returned without throwing, so no partial load is
            	// committed.
            	tx.commit();
            	
            	log.debug("Księgowanie w IFS powiodło się, Nr PK: " + voucherInfo);
            	
            	// ustaw VOUCHER_INFO (czyli nr PK z IFS) w mapach kontekstowych
            	activityContextMap.put("nr_pk", voucherInfo);
            	processContextMap.put("nr_pk", voucherInfo);
            	
            	// ustaw status faktury
            	log.debug("Ustawienie statusu faktury na: Zaksięgowana.");
            	activityContextMap.put("status", "Zaksięgowana");
            	processContextMap.put("status", "Zaksięgowana");
            	
            	// ustal akcje do wykonania
            	action = "koniec_procesu"; // domyślna wartość
            	String invoiceKind = (String)processContextMap.get("rodzaj_faktury");
            	if(!StringUtils.isBlank(invoiceKind) && StringUtils.equalsIgnoreCase(invoiceKind, "Inwestycyjna")) {
            		log.debug("Faktura jest INWESTYCYJNA.");
            		action = "wyslanie_informacji_o_inwestycji";
            	}
            	boolean sendMail = false;
            	String codeF = (String)processContextMap.get("kod_f");
            	if(!StringUtils.isBlank(codeF)) {
            		// Splitting with limit -1 keeps empty segments. The REF prefix test is
            		// case-sensitive, so "ref1" does not count.
            		String codeFArr[] = codeF.split(";", -1);
	            	for(String currentCodeF : codeFArr) {
	            		if(currentCodeF.startsWith("REF")) { // w którymś z kodów f ma być REF
	            			log.debug("Faktura to REFAKTURA.");
	            			sendMail = true;
	            			break;
	            		}
	            	}
            	}
            	// Investment alone leaves the investment action unchanged, while REF combines with
            	// it or replaces the default.
            	if(sendMail) { // REF
            		if(action.equalsIgnoreCase("koniec_procesu")) { // jesli nie bylo inwestycji
                    	action = "wyslanie_informacji_o_refakturze";
                    } else if(action.equalsIgnoreCase("wyslanie_informacji_o_inwestycji")) { // inw i REF
                    	action = "wyslanie_informacji_o_refakturze_i_inwestycji";
                    }
            	}
            	
            	// teraz jeszcze trzeba sprawdzic, czy potrzebne jest potwierdzenie wystawienia noty
            	if(!action.equalsIgnoreCase("koniec_procesu")) { // poniewaz tylko w tym wypadku przejdziemy do koncowki 
            		// A return inside try still runs finally, so the investment or REF action is
            		// saved and the note checks below are skipped.
            		return; // czyli w tym wypadku zakonczymy na tym wykonywanie scriptu
            	}
            	// czyli w tym miejscu akcja sie nie zmieni na wysylanie info o inwestycji lub refakturze
        		
        		String noteIsIssuedRegistration = (String)processContextMap.get("wym_n_koryg_rej");
            	String noteIsIssuedSubstantiveDescription = (String)processContextMap.get("wym_n_koryg_os_meryt");
            	String noteIsIssuedTaxAcceptance = (String)processContextMap.get("wym_n_koryg_akc_pod");
            	String noteIsIssuedBookingAcceptance = (String)processContextMap.get("wym_n_koryg_akc_do_ks");
            	String noteIsIssuedBooking = (String)processContextMap.get("wym_n_koryg_ksieg");
            	
            	// Any one of the five flags equal to "Tak" (case ignored) is enough; null flags
            	// compare as false. Only reached while the action is still "koniec_procesu".
            	if( StringUtils.equalsIgnoreCase(noteIsIssuedRegistration, "Tak") ||
            			StringUtils.equalsIgnoreCase(noteIsIssuedSubstantiveDescription, "Tak") ||
            			StringUtils.equalsIgnoreCase(noteIsIssuedTaxAcceptance, "Tak") ||
            			StringUtils.equalsIgnoreCase(noteIsIssuedBookingAcceptance, "Tak") ||
            			StringUtils.equalsIgnoreCase(noteIsIssuedBooking, "Tak")
            			) { // potwierdzenie wystawienia noty
            		action = "potwierdzenie_wystawienia_noty";
            	}
        		
        	} else {
        		log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
        	}
        	
        } catch (SQLException | HibernateException e) {         	
        	// Rolls back only when a transaction was begun and is still active; a failure before
        	// beginTransaction leaves tx null.
        	if(tx != null && tx.isActive()) {
        		tx.rollback();
        	}
        	// Exceptions from the SQL or Hibernate layer get a comment built from their cause; a
        	// null cause is concatenated as the text "null".
        	commentText = "Wystąpił błąd podczas wywołania procedury w IFS: " + e.getCause();
        	log.error(e.getMessage(), e);
        	return;
        } catch (IfsBookingException e) {        	
        	if(tx != null && tx.isActive()) {
        		tx.rollback();
        	}
        	commentText = "Wystąpił błąd podczas księgowania. Komunikat błędu z IFS: " + e.getMessage();
        	log.error(e.getMessage(), e);
        	return;
        } catch (Exception e) {        	
        	if(tx != null && tx.isActive()) {
        		tx.rollback();
        	}
        	commentText = "Wystąpił błąd podczas księgowania. Skontaktuj się z administratorem w celu rozwiązania problemu.";
        	log.error(e.getMessage(), e);
        	return;
        } finally {
        	// Adding the comment is guarded separately, so a failure here does not stop the maps
        	// from being saved or the session from being closed.
        	if(!StringUtils.isBlank(commentText)) {
        		try {
        			ClientUtils.addComment(processId, activityId, commentText);
        		} catch(Exception e) {
        			log.error(e.getMessage(), e);
        		}
        	}
        
	        // Runs on success and on failure alike, so the workflow always gets an Action when the
	        // maps were loaded. Errors while saving are only logged.
	        if(activityContextMap != null && processContextMap != null) {
	        	log.debug("Ustawianie Action na: " + action);
	        	activityContextMap.put("Action", action);
	        	processContextMap.put("Action", action);
	        	
	        	log.debug("Zapis mapy kontekstowej zadania i procesu.");
	        	try {
	        		SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
	        		SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
	            } catch (Exception e) {
	            	log.error(e.getMessage(), e);
	            }
	        	log.debug("Zapis mapy kontenkstowej powiódł się.");
	        }
	        
	        // The session is closed last, after the maps are saved; it is null if the failure
	        // happened before getIfsSession.
	        if(sess != null && sess.isOpen()) {
	        	sess.close();
	        }
        }
    }
    
    /**
     * Checked exception that marks errors reported by IFS itself, so execute can put IFS's own
     * message into the comment rather than the generic one.
     */
    private static class IfsBookingException extends Exception {
	    
		private static final long serialVersionUID = 1L;

		IfsBookingException(String message){
			super(message);
		}
    }
    
    /**
     * Sends the single header row through insert_ext_inv_head_data and returns the LOAD_ID it
     * reports, or null when none comes back. Before building arguments it normalises values in a
     * copy of the map, may look up the related invoice series, and finds the invoice scan URL.
     */
    private static String createInvoiceHeadData(String processId, String activityId,
    		Map<String, Object> processContextMap, Session sess) throws Exception {
    	
    	// tworzymy kopie mapy, zeby nie robic zmian w oryginale, bo on w koncu idzie do bazy i nie moga byc modyfikowane dane!!!
    	Map<String, Object> tmpContextMap = new HashMap<>();
    	// putAll copies only the entries, and this method changes values only with put, so the
    	// caller's map keeps its original strings.
    	tmpContextMap.putAll(processContextMap);
    	
    	String companySymbol = (String)tmpContextMap.get("symbol_spolki");
    	String supplierId = (String)tmpContextMap.get("id_dostawcy");
    	
    	String paymentDateFromInvoice = (String)tmpContextMap.get("termin_platnosci_z_fakt");
    	String plannedPaymentDate = (String)tmpContextMap.get("planowany_termin_platno");
    	String deliverables = (String)tmpContextMap.get("przedmiot_dostawy");
    	
    	String invoiceSeries = (String)tmpContextMap.get("seria_faktury"); // w tym miejscu jeszcze moze byc KZZ
    	String relatedInvoiceNo = (String)tmpContextMap.get("faktura_odniesienia");
    	
    	// The header takes at most 50 characters; a 60-character value is cut to its first 50. The
    	// item step uses 35 instead.
    	if(deliverables != null && deliverables.length() > 50) {
    		tmpContextMap.put("przedmiot_dostawy", deliverables.substring(0, 50));
    	}
    	if(paymentDateFromInvoice != null) {
    		// Header date parameters are single values, so only the first of several
    		// semicolon-separated dates is sent; "A;B" becomes "A".
    		String paymentDateFromInvoiceArr[] = paymentDateFromInvoice.split(";", -1);
    		tmpContextMap.put("termin_platnosci_z_fakt", paymentDateFromInvoiceArr[0]);
    	}
    	if(plannedPaymentDate != null) {
    		String plannedPaymentDateArr[] = plannedPaymentDate.split(";", -1);
    		tmpContextMap.put("planowany_termin_platno", plannedPaymentDateArr[0]);
    	}
    	// The lookup runs when a series is present, is not FZ (case ignored), and a related
    	// invoice number is given. Only the first result row is used; with no rows,
    	// seria_faktury_odniesienia keeps whatever the process map already held.
    	if(invoiceSeries != null && !invoiceSeries.equalsIgnoreCase("FZ") && StringUtils.isNotBlank(relatedInvoiceNo)) {
    		// jezeli seria faktury to nie FZ i jest podany nr faktury korygowanej, to pobierz jej serie
    		log.debug("Pobranie serii faktury korygującej nr: " + relatedInvoiceNo);
    		List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
    		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
    		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
    		List<String> mappings = new ArrayList<>();
    		mappings.add("seria_faktury");
    		List<Map<String, String>> relatedInvoiceSeries = ClientUtils.getIfsQueryDCResults("PF - Faktura odniesienia",
    				relatedInvoiceNo, 0, 20,
    				ifsQueryParams, mappings);
    		if(relatedInvoiceSeries != null && relatedInvoiceSeries.size() > 0) {
    			String relatedInvoiceSeriesToSend = relatedInvoiceSeries.get(0).get("seria_faktury");
    			tmpContextMap.put("seria_faktury_odniesienia", relatedInvoiceSeriesToSend);
    			log.debug("Seria faktury odniesienia ustawiona na: " + relatedInvoiceSeriesToSend);
    		} else {
    			log.debug("Brak wyników.");
    		}
    	}
    	
    	// pobierz URL pliku ze skanem faktury
    	log.debug("Pobieranie URL pliku ze skanem faktury.");
    	// Takes the first document of this activity whose class id matches the class named
    	// "Faktury". Its file id is Base64-encoded into a ShowFile.do link under the HTTPLink
    	// engine property; with no such document, invoiceUrl stays null.
    	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> documents = documentFinder.getDocumentsFromActivity(processId, activityId);
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        DocumentClass invoiceClass = documentClassService.getDocumentClass("Faktury");
        String invoiceUrl = null;
        for (int i=0;i<documents.size();i++) {
        	WfDocument document = documents.get(i);
            if (document.getDocumentClassId().equals(invoiceClass.getId())) {
                String encodedFileId = Tools.encodeStringBase64(String.valueOf(document.getFile().getId()));
                invoiceUrl = Shark.getInstance().getProperties().getProperty("HTTPLink") + "/ShowFile.do?fileName=" + encodedFileId;
                break;
            }
        }
        
    	String loadId = null;    	
    	// Only the value and the direction of each entry reach executeIfsProcedure, so position
    	// alone links an entry to a procedure argument. Inserting or reordering entries shifts
    	// every later argument.
    	List<ParamToSend> paramsToSend = new ArrayList<>();
    	
    	// mapa kontekstowa, workflow id, czy header, typ, in lub out, wartosc stala, liczba elementow
    	paramsToSend.add(new ParamToSend(tmpContextMap, "symbol_spolki", true, "String", "IN", null, -1));
        // OUT entries carry a name such as LOAD_ID as their fixed value, and the response map is
        // later read under those same names.
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "LOAD_ID", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "id_dostawcy", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "nr_wlasny_dokumentu", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "typ_pk", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "data_pk", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "seria_faktury", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "seria_faktury", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "data_wystawienia", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "data_wplywu", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "termin_platnosci_z_fakt", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "planowany_termin_platno", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "data_sprzedazy", true, "Date", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "sposob_platnosci", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "waluta", true, "String", "IN", null, -1));
        // Exchange rates are rounded to 4 decimal places instead of the default 2.
        paramsToSend.add(new ParamToSend(tmpContextMap, "kurs_cit", true, "Double", "IN", null, -1, 4));
        paramsToSend.add(new ParamToSend(tmpContextMap, "kurs_vat", true, "Double", "IN", null, -1, 4));
        // Fixed values pass through setValue's Class.forName cast, so the Integer 1 here must
        // really be an Integer.
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "Integer", "IN", 1, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "*", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "seria_faktury_odniesienia", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "faktura_odniesienia", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "przedmiot_dostawy", true, "String", "IN", null, -1));
        // dekretacja wstepna "wyplaszczona"
        paramsToSend.add(new ParamToSend(tmpContextMap, "kod_dekretacji_wstepnej", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "nr_zamowienia_tab_zam", true, "String", "IN", null, -1));
        // Empty-string constants fill argument positions that this call leaves blank.
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "dekretacja_wstepna_mpk", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "dekretacja_wstepna_kontrakt", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "dekr_wstep_brwyrzle", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "", -1));
        // teraz id_dzialania
        String actionIdToSet = "";
        // Read from the original map; "12;34" sends "12", and ";34" or a blank value sends "".
        String actionId = (String)processContextMap.get("id_dzialania");
        if(StringUtils.isNotBlank(actionId)) {
        	String actionIdArr[] = actionId.split(";", -1);
        	if(actionIdArr.length > 0 && StringUtils.isNotBlank(actionIdArr[0])) {// w IFS uzywamy tylko pierwszej wartosci
        		actionIdToSet = actionIdArr[0];
        	}
        }
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", actionIdToSet, -1));
        // koniec id_dzialania
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", invoiceUrl != null ? invoiceUrl : new NullObject(), -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, "przedmiot_dostawy", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "STATUS", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "ROW_STATE", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "ERROR_MESSAGE", -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "PROC_RESULT", -1));
        // Every procedure call in this class ends its argument list with this constant "TRUE".
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "TRUE", -1));
    	
    	List<Object[]> params = new ArrayList<>();
    	for (int i = 0; i < paramsToSend.size(); i++) {
    		// Header entries ignore the index, so -1 is passed.
    		params.add(new Object[]{paramsToSend.get(i).getValue(-1), paramsToSend.get(i).getInOut()});
    	}
    	
    	Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_head_data", params, sess);
    	String errorMessage = response.get("ERROR_MESSAGE");
    	// An IFS error takes precedence over LOAD_ID and aborts the whole booking through
    	// execute's rollback.
    	if(!StringUtils.isBlank(errorMessage)) {
    		// cos poszlo nie tak
    		throw new IfsBookingException(errorMessage);
    	} else if(!StringUtils.isBlank(response.get("LOAD_ID"))) {
			loadId = response.get("LOAD_ID");
		}
    	
    	return loadId;
    }
    
    
    /**
     * Calls insert_ext_inv_item_data once per segment of typ_dostawy. Header arguments repeat
     * their value on every call, and list arguments supply segment i. A blank typ_dostawy gives
     * length -1, so every list stays empty and no call is made.
     */
    private static void createInvoiceItemData(String loadId
    		, Map<String, Object> processContextMap, Session sess) throws Exception {
    	
    	// tworzymy kopie mapy, zeby nie robic zmian w oryginale, bo on w koncu idzie do bazy i nie moga byc modyfikowane dane!!!
    	Map<String, Object> tmpContextMap = new HashMap<>();
    	tmpContextMap.putAll(processContextMap);
    	
    	// tez trzeba ucinac
    	String deliverables = (String)tmpContextMap.get("przedmiot_dostawy");
    	// Item rows allow only 35 characters; the header already cut its own copy to 50.
    	if(deliverables != null && deliverables.length() > 35) {
    		tmpContextMap.put("przedmiot_dostawy", deliverables.substring(0, 35));
    	}
    	// liczba pozycji dla: typ_dostawy
    	String deliveryType = (String)tmpContextMap.get("typ_dostawy");
    	int length = -1;
    	if(!StringUtils.isBlank(deliveryType)) {
    		String deliveryTypeArr[] = deliveryType.split(";", -1);
    		length = deliveryTypeArr.length;
    	}
    	
    	List<ParamToSend> paramsToSend = new ArrayList<>();
    	
    	// jako length przekazujemy liczbe wykonan procedury :-) 
    	paramsToSend.add(new ParamToSend(tmpContextMap, "symbol_spolki", true, "String", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", loadId, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "id_dostawcy", true, "String", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "nr_wlasny_dokumentu", true, "String", "IN", null, length));
        // AUTO_NUM numbers the rows 1, 2, 3… as Integers, giving each call its line number.
        paramsToSend.add(new ParamToSend(tmpContextMap, null, false, "Integer", "IN", "AUTO_NUM", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "typ_dostawy", false, "String", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "kod_podatku_vat", false, "String", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "kwota_netto_tab_vat", false, "Double", "IN", null, length));
        // A NullObject list holds one null per row.
        paramsToSend.add(new ParamToSend(tmpContextMap, null, false, "Double", "IN", new NullObject(), length)); // null
        paramsToSend.add(new ParamToSend(tmpContextMap, "kwota_vat_tab_vat", false, "Double", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "kwota_vat_pln_tab_vat", false, "Double", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, false, "String", "IN", "", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "data_zobowiazania_podat", false, "Date", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "waluta", true, "String", "IN", null, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "kurs_cit", true, "Double", "IN", null, length, 4));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, false, "Integer", "IN", 1, length));
        paramsToSend.add(new ParamToSend(tmpContextMap, "przedmiot_dostawy", true, "String", "IN", null, -1));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "STATUS", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "ROW_STATE", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "ERROR_MESSAGE", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "OUT", "PROC_RESULT", length));
        paramsToSend.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "TRUE", -1));
    	
        
        // The argument list is rebuilt for each row because non-header entries return a different
        // element for each i.
        for(int i = 0; i < length; i++) {
	        List<Object[]> params = new ArrayList<>();
	    	for (int j = 0; j < paramsToSend.size(); j++) {
	    		params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
	    	}
	    	Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_item_data", params, sess);
	    	String errorMessage = response.get("ERROR_MESSAGE");
	    	if(!StringUtils.isBlank(errorMessage)) {
	    		// cos poszlo nie tak
	    		throw new IfsBookingException(errorMessage);
	    	}
        }
	    	    
    }
    
    /**
     * Sends one row per segment of typ_linii: NPZ rows go to insert_ext_inv_post_data with values
     * from the process map, and PZ rows go to insert_pur_receipt_data with values from a copy
     * enriched by an IFS query. Any other line type throws, which rolls back the whole booking in
     * execute.
     */
    private static void createInvoicePostAndPurData(String loadId
    		, Map<String, Object> processContextMap, Session sess) throws Exception {
    	
    	// tworzymy kopie mapy, zeby nie robic zmian w oryginale, bo on w koncu idzie do bazy i nie moga byc modyfikowane dane!!!
    	// i bedzie nam potrzebna do podmiany
    	Map<String, Object> tmpContextMap = new HashMap<>();
    	tmpContextMap.putAll(processContextMap);
    	
    	// A null typ_linii leaves length 0, so no rows are sent and only an error is logged.
    	String lineType = (String)processContextMap.get("typ_linii");
    	String lineTypeArr[] = null;
    	int length = 0;
    	if(lineType != null) {
    		lineTypeArr = lineType.split(";", -1);
    		length = lineTypeArr.length;
    		// A substring test only decides whether the query is needed; the exact per-line "PZ"
    		// checks below pick the rows.
    		if(lineType.startsWith("PZ") || lineType.contains(";PZ")) {
    			log.debug("W tabeli dekret w kolumnie typ linii występuje wartość PZ.");
    			log.debug("Pobieramy dodatkowe info o liniach PZ z IFS.");
    			// tutaj pobierz dane z IFSa + id linii pz
    			String pzLineId = (String)processContextMap.get("id_linii_pz");
    			if(pzLineId != null) {
    				String pzLineIdArr[] = pzLineId.split(";", -1);
    				List<String> pzLineIds = new ArrayList<>();
    				// Collects the PZ line ids by position. Example: typ_linii "NPZ;PZ;PZ" with
    				// id_linii_pz ";11;12" gives [11, 12]. id_linii_pz must have at least as many
    				// segments as typ_linii.
    				for(int i = 0; i < length; i++) {
    					if(lineTypeArr[i].equalsIgnoreCase("PZ")) {
    						pzLineIds.add(pzLineIdArr[i]);
    					}
    				}
    				log.debug("Lista pzLineIds: " + pzLineIds.toString());
    				if(pzLineIds.size() > 0) { // teoretycznie zawsze > 0 i ponizszy warunek jest zbedny ale przezornie :D
    					log.debug("Przygotowanie zapytania do IFS.");
	    				// pobierz dane z IFSa
						log.debug("Tworzenie listy parametrów.");
						List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
				    	ifsQueryParams.add(new ClientQueryParam("symbol_spolki", (String)processContextMap.get("symbol_spolki")));
				    	ifsQueryParams.add(new ClientQueryParam("id_dostawcy", (String)processContextMap.get("id_dostawcy")));
				    	ifsQueryParams.add(new ClientQueryParam("id_linii_pz", pzLineIds, SqlTypes.COLLECTION));
			
				    	// kolumny pobierane z wynikow zapytania
						List<String> mappings = new ArrayList<>();
				    	mappings.add("id_linii_pz");
				    	mappings.add("nr_aktywacji");
				    	mappings.add("numer_przyjecia");
				    	mappings.add("nr_indeksu");
				    	mappings.add("opis_indeksu");
				    	mappings.add("cena_jd");
				    	mappings.add("status");
				
				    	// One builder per queried column rebuilds a semicolon-separated string
				    	// aligned position for position with typ_linii, so that PUR arguments can
				    	// be indexed like any other list.
				    	Map<String, StringBuilder> pzExtraData = new HashMap<>();
				    	for(String mapping : mappings) {
				    		pzExtraData.put(mapping, new StringBuilder());
				    	}
				    	
						List<Map<String, String>> pzExtraDataFromDB = ClientUtils.getIfsQueryResults(sess, "PF - Księgowanie (dodatkowe dane linii PZ)", 
								ifsQueryParams, mappings);
						log.debug("Liczba wyników zapytania: " + pzExtraDataFromDB.size());
				
						for(int i = 0; i < length; i++) {
							// A separator comes before every position except the first, so NPZ
							// positions become empty segments. Continuing the example, nr_indeksu
							// values X and Y give ";X;Y".
							if(i > 0) { // nie pierwszy przebieg petli
								for(String mapping : mappings) {
									pzExtraData.get(mapping).append(";");
								}
							}
							if(lineTypeArr[i].equalsIgnoreCase("PZ")) {
								// jest PZ, sprawdz, jaki ma id i przypisz wartosci
								log.debug("Linia typu PZ.");
								for(Map<String, String> pzExtraDataFromDBRow : pzExtraDataFromDB) {
									String tmpPzLineId = pzLineIdArr[i];
									log.debug("tmpPzLineId=" + tmpPzLineId);
									log.debug("Z bazy id_linii_pz=" + pzExtraDataFromDBRow.get("id_linii_pz"));
									// Ids are compared ignoring case. A PZ id with no matching row
									// leaves its segment empty, and several matching rows are
									// concatenated into the same segment.
									if(tmpPzLineId.equalsIgnoreCase(pzExtraDataFromDBRow.get("id_linii_pz"))) {
										// mozna przepisac interesujace nas wartosci
										for(String mapping : mappings) {
											if(mapping.equalsIgnoreCase("opis_indeksu")) {
												// musimy ucinac
												String desc = pzExtraDataFromDBRow.get(mapping);
												// Item descriptions are cut to 10 characters, for
												// example "ABCDEFGHIJKL" becomes "ABCDEFGHIJ".
												if(desc != null && desc.length() > 10) {
													desc = desc.substring(0, 10);
												}
												pzExtraData.get(mapping).append(desc);
											} else {
												pzExtraData.get(mapping).append(pzExtraDataFromDBRow.get(mapping));
											}
										}										
									}
								}
							}
						}
						
						log.debug("Przepisanie wartości do tymczasowej mapy kontekstowej.");
						for(String mapping : mappings) {
							log.debug("mapping=" + mapping + ", value=" + pzExtraData.get(mapping).toString());
							// Overwrites the copy before the PUR ParamToSend objects are built;
							// they read their map in the constructor, so doing this later would
							// have no effect.
							tmpContextMap.put(mapping, pzExtraData.get(mapping).toString());
						}
    				} else {
    					log.error("Problem przy pobieraniu id linii PZ - występują linie PZ ale ilość kluczy PZ == 0.");
    				}
    			} else {
    				log.error("Problem z pobraniem zmiennej id_linii_pz - null/empty.");
    			}
    		} else {
    			log.debug("W tabeli dekret nie występują linie o typie PZ.");
    		}									    									    		
    	} else {
    		log.error("Problem z pobraniem zmiennej typ_linii - null/empty");
    	}
    	
    	// waluta must be present, because it is compared below without a null check.
    	String currency = (String)processContextMap.get("waluta");	
    	List<ParamToSend> paramsToSendPost = new ArrayList<>();
    	List<ParamToSend> paramsToSendPur = new ArrayList<>();
    	
    	// ****************
    	// POST
    	// ****************
    	paramsToSendPost.add(new ParamToSend(processContextMap, "symbol_spolki", true, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "IN", loadId, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "id_dostawcy", true, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "nr_wlasny_dokumentu", true, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, false, "Integer", "IN", "AUTO_NUM", length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_a", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_b", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_c", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_d", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_e", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_f", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_g", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_h", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_i", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_j", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "id_dzialania", false, "Double", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "ilosc", false, "Double", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, "wartosc_netto_dekret", false, "Double", "IN", null, length));
        // For PLN the net amount is sent a second time in this position; for other currencies the
        // position is null.
        if(currency.equalsIgnoreCase("PLN")) {
        	paramsToSendPost.add(new ParamToSend(processContextMap, "wartosc_netto_dekret", false, "Double", "IN", null, length));
        } else {
        	paramsToSendPost.add(new ParamToSend(processContextMap, null, false, "String", "IN", new NullObject(), length)); // null
        }
        paramsToSendPost.add(new ParamToSend(processContextMap, "kod_przetwarzania", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, false, "String", "IN", new NullObject(), length)); // null
        paramsToSendPost.add(new ParamToSend(processContextMap, "opis", false, "String", "IN", null, length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "STATUS", length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ROW_STATE", length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ERROR_MESSAGE", length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "PROC_RESULT", length));
        paramsToSendPost.add(new ParamToSend(processContextMap, null, true, "String", "IN", "TRUE", -1));
    	
        // ****************
        // PUR_ORDER
        // ****************
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "symbol_spolki", true, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", loadId, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "id_dostawcy", true, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "nr_wlasny_dokumentu", true, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "nr_zamowienia", false, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "pozycja_zamowienia", false, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "nr_aktywacji", false, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "numer_przyjecia", false, "Double", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "nr_indeksu", false, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "opis_indeksu", false, "String", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "wartosc_netto_dekret", false, "Double", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "ilosc", false, "Double", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, "cena_jd", false, "Double", "IN", null, length));
        paramsToSendPur.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ROW_STATE", length));
        paramsToSendPur.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "STATUS", length));
        paramsToSendPur.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ERROR_MESSAGE", length));
        paramsToSendPur.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "PROC_RESULT", length));
        paramsToSendPur.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "TRUE", -1));
        // dla narzutow do zamowien przekazujemy "K", w pozostalych przypadkach null
        String invoiceKind = (String)processContextMap.get("rodzaj_faktury");
        log.debug("rodzaj_faktury=" + invoiceKind);
        if(StringUtils.equalsIgnoreCase(invoiceKind, "Narzuty do zamówień")) {
        	paramsToSendPur.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", "K", -1));
        } else {
        	paramsToSendPur.add(new ParamToSend(tmpContextMap, null, true, "String", "IN", new NullObject(), -1));
        }        
        
        // Rows are sent in typ_linii order, with the line type compared ignoring case. An unknown
        // type stops the loop after earlier rows were sent, and execute's rollback then undoes
        // them.
        for(int i = 0; i < length; i++) {
        	List<ParamToSend> paramsToSend = null;
        	if(lineTypeArr[i].equalsIgnoreCase("NPZ")) {
        		paramsToSend = paramsToSendPost;
        	} else if(lineTypeArr[i].equalsIgnoreCase("PZ")) {
        		paramsToSend = paramsToSendPur;
        	} else {
        		throw new IfsBookingException("Niepoprawny typ linii."); 
        	}	
	        List<Object[]> params = new ArrayList<>();
	    	for (int j = 0; j < paramsToSend.size(); j++) {
	    		params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
	    	}
	    	Map<String, String> response = null;
	    	if(lineTypeArr[i].equalsIgnoreCase("NPZ")) {
	    		response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_post_data", params, sess);	    	
	    	} else if(lineTypeArr[i].equalsIgnoreCase("PZ")) {
	    		response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_pur_receipt_data", params, sess);
	    	}
	    	if(response != null) {
		    	String errorMessage = response.get("ERROR_MESSAGE");
		    	if(!StringUtils.isBlank(errorMessage)) {
		    		// cos poszlo nie tak
		    		throw new IfsBookingException(errorMessage);
		    	}
	    	}
	    }
	   
	    
    }
    
    /**
     * Sends one payment-plan row per segment of termin_platnosci_z_fakt; a blank value gives
     * length 0 and no call. Row i takes planowany_termin_platno and kwota_platnosci segment i, so
     * those keys need at least as many segments.
     */
    private static void createInvoicePayPlanData(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception {
    	String companySymbol = (String)processContextMap.get("symbol_spolki");
    	String supplierId = (String)processContextMap.get("id_dostawcy");
    	String supplierAccount = (String)processContextMap.get("nr_rachunku_dostawcy");
    	String invoicePaymentDate = (String)processContextMap.get("termin_platnosci_z_fakt");
    	int length = 0;  	
    	
    	if(!StringUtils.isBlank(invoicePaymentDate)) {
    		String invoicePaymentDateArr[] = invoicePaymentDate.split(";", -1);
    		length = invoicePaymentDateArr.length;
    	} 
    	if(length > 0) {
    		// te parametry dzialaja na ilosc dat
    		List<ParamToSend> paramsToSend = new ArrayList<>();
	    	paramsToSend.add(new ParamToSend(processContextMap, "symbol_spolki", true, "String", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", loadId, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "id_dostawcy", true, "String", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "nr_wlasny_dokumentu", true, "String", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, false, "Integer", "IN", "AUTO_NUM", length));
	        paramsToSend.add(new ParamToSend(processContextMap, "planowany_termin_platno", false, "Date", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "waluta", true, "String", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "kurs_cit", true, "Double", "IN", null, length, 4));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "Integer", "IN", 1, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "kwota_platnosci", false, "Double", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, "kwota_platnosci", false, "Double", "IN", null, length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", "*", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", "FALSE", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", new NullObject(), length)); // null
	        // Payment way and address id are looked up once and repeated on every row; without an
	        // account number both positions are sent as null.
	        if(StringUtils.isNotBlank(supplierAccount)) {
		    	String defaultPaymentWay = SupplierAccountNumber.getDefaultPaymentWay(companySymbol);
	            paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", defaultPaymentWay, length));
	            // An address that is not found comes back as "" and is sent as an empty string,
	            // not null.
	            paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", getSupplierAccountAddressId(sess, companySymbol, defaultPaymentWay, supplierId, supplierAccount), length));
	        } else {
	            paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", new NullObject(), length));
	            paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", new NullObject(), length));
	        }
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ROW_STATE", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "STATUS", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "ERROR_MESSAGE", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "PROC_RESULT", length));
	        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", "TRUE", -1));
	    	
	    	for(int i = 0; i < length; i++) {
	    		List<Object[]> params = new ArrayList<>();
		    	for (int j = 0; j < paramsToSend.size(); j++) {
		    		params.add(new Object[]{paramsToSend.get(j).getValue(i) , paramsToSend.get(j).getInOut()});
		    	}
		    	Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_pay_plan_data", params, sess);	    	
		    	String errorMessage = response.get("ERROR_MESSAGE");
		    	if(!StringUtils.isBlank(errorMessage)) {
		    		// cos poszlo nie tak
		    		throw new IfsBookingException(errorMessage);
		    	}
	    	}
    	
    	}    	
	    
    }

    /**
     * Calls create_purchase_invoice once for the given load and returns VOUCHER_INFO. A blank
     * voucher together with a LOAD_ERR_MSG throws; when both are blank, null is returned and
     * execute still treats the booking as successful.
     */
    private static String commitInIfs(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception {
    	
    	String voucherInfo = null;
    	List<ParamToSend> paramsToSend = new ArrayList<>();
    	
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "IN", loadId, -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "PROC_RESULT", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_LEVEL_INFO", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_PHASE_INFO", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_KEY_INFO", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_STATUS_INFO", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_ERR_MSG", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "LOAD_ORA_MSG_INFO", -1));
        paramsToSend.add(new ParamToSend(processContextMap, null, true, "String", "OUT", "VOUCHER_INFO", -1));
    	
		List<Object[]> params = new ArrayList<>();
    	for (int j = 0; j < paramsToSend.size(); j++) {
    		params.add(new Object[]{paramsToSend.get(j).getValue(-1) , paramsToSend.get(j).getInOut()});
    	}
    	Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "create_purchase_invoice", params, sess);	    	
    	if(!StringUtils.isBlank(response.get("VOUCHER_INFO"))) {
			// all ok
			voucherInfo = response.get("VOUCHER_INFO");
		} else {
			String loadErrMsg = response.get("LOAD_ERR_MSG");
			if(StringUtils.isNotBlank(loadErrMsg)) {
				throw new IfsBookingException(loadErrMsg);
			}
		}
    	
    	return voucherInfo;
	    
    }
    
    /**
     * Trzyma info o wartosciach do przekazania
     *
     */
    private static class ParamToSend {
    	
    	/**
    	 * Read only while setValue runs inside the constructor.
    	 */
    	private Map<String, Object> contextMap;
    	private String workflowId;
    	/**
    	 * true means one value shared by every call; false means value holds a List read by call
    	 * index.
    	 */
    	private boolean header;
    	/**
    	 * One of "String", "Date", "Double" or "Integer", compared ignoring case; "Double" values
    	 * are stored as BigDecimal.
    	 */
    	private String type;
    	private String inOut;
    	/**
    	 * A single value or a List, depending on header; it stays null when the map has no value
    	 * or a NullObject was given.
    	 */
    	private Object value;
    	private int decimalPrecision;
    	
    	/**
    	 * 
    	 * @param contextMap                mapa kontekstowa, z ktorej wartosc tego parametru ma zostac pobrana
    	 * @param workflowId                id parametru na workfowie
    	 * @param header                    czy przekazywane jako header
    	 * @param type                      typ: String/Date/Double/Integer
    	 * @param inOut                     kierunek dla ifsa: in/out
    	 * @param fixedValue                jezeli jakis parametr musi miec stala wartosc
    	 * @param length                    liczba elementow tablicowych, tzn jaka dlugosc ma miec lista, jezeli tyle jest wymagane
    	 * @throws Exception
    	 */
    	ParamToSend(Map<String, Object> contextMap, String workflowId, boolean header, String type, String inOut, Object fixedValue, int length) throws Exception {
    		// Monetary amounts default to 2 decimal places.
    		this(contextMap, workflowId, header, type, inOut, fixedValue, length, 2);
    	}
    	
    	/**
    	 * 
    	 * @param contextMap                mapa kontekstowa, z ktorej wartosc tego parametru ma zostac pobrana
    	 * @param workflowId                id parametru na workfowie
    	 * @param header                    czy przekazywane jako header
    	 * @param type                      typ: String/Date/Double/Integer
    	 * @param inOut                     kierunek dla ifsa: in/out
    	 * @param fixedValue                jezeli jakis parametr musi miec stala wartosc
    	 * @param length                    liczba elementow tablicowych, tzn jaka dlugosc ma miec lista, jezeli tyle jest wymagane
    	 * @param decimalPrecision          ustawiamy, do ilu miejsc po przecinku
    	 * @throws Exception
    	 */
    	ParamToSend(Map<String, Object> contextMap, String workflowId, boolean header, String type, String inOut, Object fixedValue, int length, int decimalPrecision) throws Exception {
    		this.contextMap = contextMap;
    		this.workflowId = workflowId;
    		this.header = header;
    		this.type = type;
    		this.inOut = inOut;
    		this.decimalPrecision = decimalPrecision;
    		setValue(fixedValue, length);
    	}
    	
    	public String getInOut() {
    		return inOut;
    	}
    	/**
    	 * Header entries ignore index. List entries return null for every index when no list was
    	 * built; otherwise an index past the list's end throws.
    	 */
    	public Object getValue(int index) {
    		if(header) {
    			if(type.equalsIgnoreCase("Date")) {
        			return (Date)value;
        		} else if(type.equalsIgnoreCase("Double")) {
        			return (BigDecimal)value;
        		} else if(type.equalsIgnoreCase("Integer")) {
        			return (Integer)value;
        		} else {
        			return (String)value;
        		}
    		} else {
    			if(value == null) {
    				return null;
    			}
    			if(type.equalsIgnoreCase("Date")) {
        			return (Date)((List<?>)value).get(index);
        		} else if(type.equalsIgnoreCase("Double")) {
        			return (BigDecimal)((List<?>)value).get(index);
        		} else if(type.equalsIgnoreCase("Integer")) {
        			return (Integer)((List<?>)value).get(index);
        		} else {
        			return (String)((List<?>)value).get(index);
        		}
    		}   		
    	}
    	/**
    	 * Ustawia wartość przekazywaną paramterem
    	 * @param fixedValue wartosc, jezeli ma byc stala
    	 * @param length dlugosc listy
    	 * @throws Exception 
    	 */
    	@SuppressWarnings("unchecked")
		public void setValue(Object fixedValue, int length) throws Exception {
    		// A non-null fixed value always wins over the map. A NullObject leaves value null,
    		// String constants go through String.valueOf, and other types are cast to
    		// java.lang.<type>.
    		if(header) {
    			// parametry header sa jednowartosciowe
    			if(fixedValue != null) { // null wyklucza 'PUSTY' obiekt
		    		Object fixedValueToSet = fixedValue;
		    		if(fixedValueToSet instanceof NullObject) {
		    			fixedValueToSet = null;
		    		} else {
			    		if(type.equalsIgnoreCase("String")) {
			    			value = String.valueOf(fixedValueToSet);
			    		} else {
			    			value = Class.forName("java.lang." + type).cast(fixedValueToSet);
			    		}
		    		}			    				    		
		    	} else {
		    		// This local shadows the field, which is assigned only at the end of this
		    		// branch.
		    		Object value = contextMap.get(workflowId);
		    		if(type.equalsIgnoreCase("Double")) {
		    			// A missing number becomes 0. A comma decimal separator is turned into a
		    			// dot before parsing, so "4,1234" is read as 4.1234 and then rounded to
		    			// decimalPrecision places.
		    			if(value == null) {
		    				value = 0;
		    			}
		    			value = ClientUtils.round(Double.valueOf(String.valueOf(value).replace(",", ".")), decimalPrecision);
			    	} else if(type.equalsIgnoreCase("Date")) {
			    		if(!StringUtils.isBlank((String)value)) {
			    			// Non-blank dates are parsed with ClientUtils.SDF into a
			    			// java.sql.Date.
			    			value = new Date(ClientUtils.SDF.parse((String)value).getTime());
			    		}
			    	} else {
			    		if(workflowId.equalsIgnoreCase("seria_faktury")) {
			    			// Example: "KZZ" is sent as "FZ". This changes only the argument, not
			    			// the map.
			    			value = ((String)value).replace("KZZ", "FZ");
			    		}
			    		if(workflowId.equalsIgnoreCase("faktura_odniesienia")) {
			    			// jesli seria faktury to KZZ, faktura odniesienia przekazujemy jako pusta
			    			String invoiceSeries = (String)contextMap.get("seria_faktury");
			    			// Checks the unreplaced series in the map, so a KZZ invoice sends an
			    			// empty related-invoice number even though its series goes out as FZ.
			    			if(invoiceSeries != null && invoiceSeries.equalsIgnoreCase("KZZ")) {
			    				value = "";
			    			}
			    		}
			    		if(value != null) {
			    			value = String.valueOf(value); // wartosci sa tylko stringiem
			    		}			    		
			    	}
			    	this.value = value;
		    	}
	    	} else {
	    		// wartosci sa listami
	    		if(fixedValue != null) { // null wyklucza 'PUSTĄ' wartosc
	    			List<Object> values = new ArrayList<>();
	    			// Example: length 3 gives "1","2","3" for String and 1,2,3 otherwise; length 0
	    			// or less gives an empty list.
	    			if(fixedValue.equals("AUTO_NUM")) { // jezeli jako fixed value jest przekazany ten napis, to traktujemy to specjalnie
		    			for(int i = 1; i <= length; i++) { // liczba ma 1-N :D
		    				if(type.equalsIgnoreCase("String")) {
		    					values.add(String.valueOf(i));
		    				} else {
		    					values.add(i);
		    				}
		    			}	    			
		    		} else {
		    			Object fixedValueToSet = fixedValue;
			    		if(fixedValueToSet instanceof NullObject) {
			    			fixedValueToSet = null;
			    		} // tutaj raczej nie bedziemy wysylac nulli, ale mozna :D
		    			// Every row gets the same constant, which is null for a NullObject.
		    			for(int i = 0; i < length; i++) {
			    			Object fixedValueCasted = Class.forName("java.lang." + type).cast(fixedValueToSet);
			    			values.add(fixedValueCasted);
			    		}	    			
		    		}
	    			value = values;	    			
	    		} else {
	    			// tutaj dostaniemy stringi oddzielone ; , dlugosc listy jest przekazywana parametrem
	    			String processValue = (String)contextMap.get(workflowId);
	    			if(processValue != null) { // jak nie ma, to pomin
	    				// The limit -1 keeps empty segments, so "a;b;" yields three entries.
	    				// Segments beyond length are ignored, while fewer than length throws. A
	    				// type other than String, Date or Double leaves value null.
	    				String processValueArr[] = processValue.split(";", -1);
	        			if(type.equalsIgnoreCase("String")) {
	        				List<String> values = new ArrayList<>();
	        				for(int i = 0; i < length; i++) {
	        					values.add(processValueArr[i]);
	        				}
	        				value = values;
	        			} else if(type.equalsIgnoreCase("Date")) {
	        				List<Date> values = new ArrayList<>();
	        				for(int i = 0; i < length; i++) {
	        					Date dateToSet = null;
	        					// A blank date segment becomes null for that row.
	        					if(StringUtils.isNotBlank(processValueArr[i])) {
	        						dateToSet = new Date(ClientUtils.SDF.parse(processValueArr[i]).getTime());
	        					}
	        					values.add(dateToSet);
	        				}
	        				value = values;
	        			} else if(type.equalsIgnoreCase("Double")) {
	        				List<BigDecimal> values = new ArrayList<>();
	        				for(int i = 0; i < length; i++) {
	        					String sProcessValue = processValueArr[i];
	        					// A blank amount segment is sent as 0 after rounding.
	        					if(StringUtils.isBlank(sProcessValue)) {
	        						sProcessValue = "0";
	        					}
	        					values.add(ClientUtils.round(Double.valueOf(sProcessValue.replace(",", ".")), decimalPrecision));
	            			}
	        				value = values;
	        			}
	    			}
	    		}    		
	    	}
    	}
    }
    
    /**
     * Pusty obiekt, ktory ma byc przekazany do IFSa jako 'null'
     */
    private static class NullObject {}
    
    /**
     * Returns the adres_id of the first row of the IFS query for the given company, supplier,
     * payment way and account. It returns "" when any of the four inputs is blank or the query has
     * no rows.
     */
    public static String getSupplierAccountAddressId(Session sess, String companySymbol, String defaultPaymentWay
    		, String supplierId, String account) {
    	String result = "";
    	log.debug("Pobranie adresu (id) rachunku dostawcy: symbol_spolki=" + companySymbol + 
    			",domyslna_metoda_platnosc=" + defaultPaymentWay + 
    			", id_dostawcy=" + supplierId + 
    			", nr_rachunku_dostawcy=" + account);
    	if(!StringUtils.isBlank(companySymbol) && !StringUtils.isBlank(defaultPaymentWay) &&
    			!StringUtils.isBlank(supplierId) && !StringUtils.isBlank(account)) {
    		List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
    		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
    		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
    		ifsQueryParams.add(new ClientQueryParam("domyslna_metoda_platnosci", defaultPaymentWay));
    		ifsQueryParams.add(new ClientQueryParam("nr_rachunku_dostawcy", account));
    		List<String> mappings = new ArrayList<>();
    		mappings.add("adres_id");
    		List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess,
    				"PF - Adres id rachunku dostawcy", ifsQueryParams, mappings);
    		if(results != null && results.size() > 0) {
    			log.debug("Liczba wyników: " + results.size());
    			result = results.get(0).get("adres_id");
    			log.debug("adres_id=" + result);
    		}
    	}
    	return result;
    }
    
}
