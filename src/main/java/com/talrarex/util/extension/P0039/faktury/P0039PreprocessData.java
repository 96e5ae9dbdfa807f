/*
 * Automated workflow step that loads an activity's context map, sets "dzialanie" from whether the
 * activity holds documents, and takes the unit name from the barcode's second character. When
 * "id_maila" is non-empty, it rewrites the document id and barcode, then attaches every E-faktury
 * document sharing the process document's Id maila index. The map is then saved to the activity
 * and afterwards to the process. The map and process id live in static fields that execute sets
 * before any helper reads them. On any exception it logs, adds a comment through P0039Tools, calls
 * pobierzIZapiszMape and rethrows.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser.Methods;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039PreprocessData
{
	/**
	 * Shared by execute and the helpers: execute loads it, the helpers read and overwrite keys in
	 * it, and execute writes it back, so a helper called before execute has set it has no map to
	 * work on.
	 */
	private static Map<String, Object> activityContextMap;
	private static Logger log = Logger. getLogger( P0039PreprocessData.class );
	/**
	 * Set at the start of execute and read by attachAttachments; being static like the map, it
	 * relies on execute being synchronized so that runs do not interleave.
	 */
	private static String sProcessId;

	/**
	 * Each AppParameter's the_value is cast to String; app_trans is never read. The method is
	 * synchronized on the class, so only one run at a time uses the static map and process id.
	 */
	public static synchronized void execute( 
			 AppParameter app_trans,
			 AppParameter app_processId,
			 AppParameter app_activityId)
			throws Exception
	{

		log.debug( "*************** faktury.P0039PreprocessData ********" );	    

		sProcessId= (String)app_processId.the_value ;
		String sActivityId= (String)app_activityId.the_value ;
		String sError=null;

		try {
			ProcessService processService=ServiceFactory. getProcessService();
			ActivityService activityService=ServiceFactory. getActivityService();
			activityContextMap=activityService.getActivityContext( sProcessId,sActivityId );

			//ustawienie zmiennej dzialanie na podstawie zawartości zadania
			DocumentFinder documentFinder= FinderFactory.getDocumentFinder();
	    	List<WfDocument> docs_w_zadaniu =documentFinder.getDocumentsFromActivity(sProcessId,sActivityId );
	    	// An activity with no documents is marked NIEZNANE, and one with at least one document
	    	// is marked FAKTURA.
	    	if (docs_w_zadaniu.isEmpty())
	    	{
	    		activityContextMap.put("dzialanie","NIEZNANE");
	    	}
	    	else
	    	{
	    		activityContextMap.put("dzialanie","FAKTURA");
	    	}

	    	//pobranie nazwy jednostki gospodarczej i zapisanie we wlasciwej zmiennej
	    	String barcode=(String)activityContextMap.get("nr_barcode");
			// Only a non-empty barcode is parsed, and its second character is the unit code, e.g.
			// "XK123" yields "K". A one-character barcode makes substring throw, which lands in
			// the catch block. If the lookup returns null, jednostka_gospodarcza keeps its earlier
			// value.
			if( barcode.compareTo("") != 0 )
			{
				String kodJednostki=barcode.substring( 1,2 );
				String jednostka=P0039Tools. pobierzNazweJednostkiPoLiterzeKodu( kodJednostki );
				if(jednostka!=null)
				{
					activityContextMap.put( "jednostka_gospodarcza",jednostka );
				}
			}
	    	
			//przetwarzanie zeskanowanej faktury
			if (!((String)activityContextMap.get("id_maila")).equals("")) {
				log.debug("Przetwarzanie skanu faktury wysłanego mailem");
				scanPreprocessing();
				attachAttachments();
				
			}
				

			log.debug( "setActivityContext" );
			// The same map, with every change made above, is stored first on the activity and then
			// on the process.
			activityService.setActivityContext( sProcessId, sActivityId, activityContextMap );

			log.debug( "setProcessContext" );
			processService.setProcessContext( sProcessId, activityContextMap );
		}
		catch( Exception e )
		{
			// The error text with the exception goes to the log and into a process comment,
			// pobierzIZapiszMape is called with the same ids, and the original exception is
			// rethrown to the caller.
			sError= "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+ e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj( sProcessId, sActivityId, sError );
			P0039Tools.pobierzIZapiszMape( sProcessId, sActivityId );
			throw e;
		}
		log.trace( "*************** faktury.P0039PreprocessData finished ********" );
	}
	
	/**
	 * Attaches, as user admin, every E-faktury document whose Id maila index equals the one on the
	 * single document already in the process.
	 */
	private static void attachAttachments() {
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		FinderFactory.getProcessFinder();
		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentClass documentClass = documentClassService.getDocumentClass("E-faktury", "indexes");
		Long efakturyId = documentClass.getId();
		// Stays 0 if the E-faktury class has no index named Id maila, and the search then uses key
		// 0.
		Long idMailaId = 0L;
		Set<DocumentClassIndex> idxSet = documentClass.getIndexes();
		
		List<WfDocument> docsInProcess = documentFinder.getDocumentsFromProcess(sProcessId);
		
		
		//sprawdz w indeksie id maila
		if (docsInProcess.size() != 1) {
			log.error("Do procesu powinien być podłączony mail faktury");
			return;
		}
			
		String idMaila = (String) docsInProcess.get(0).getIndexValue("Id maila");
		Map<Long, Object> idx = new HashMap<Long, Object>();
		Iterator<DocumentClassIndex> it = idxSet.iterator();
		// Scans every index definition of the class, and if several were named Id maila the last
		// one seen would win.
		while (it.hasNext()) {
			DocumentClassIndex dCI = it.next();
			if (dCI.getName().equals("Id maila")) {
				idMailaId = dCI.getId();
				log.debug("Id Maila id:" + idMailaId);
				
			}
		}
		 
		idx.put(idMailaId, idMaila);
		// The search map holds a single entry, so documents are matched on the mail id alone.
		CountedResult<WfDocument> docsToAttach = documentFinder.findByIndexes(efakturyId, idx, null, 0, 0);
		
		for (WfDocument doc :docsToAttach.getData()) {
			documentService.attachDocumentToProcess(doc, "admin", sProcessId, "");
		}
		
	}

	/**
	 * Fills the context for an electronic invoice. Supplier data comes first from the order
	 * number, and falls back to a lookup by supplier NIP when the order number is empty or the
	 * order query returns no rows.
	 */
	private static void efakturaPreprocessing()
	{
		log.debug( "efakturaPreprocessing( )" );
		
		//ustawienie unikatowego id dla faktury
		String idDokumentu=(String)activityContextMap.get("id_dokumentu");
		// replaceFirst treats "F" as a regex and changes only its first occurrence, e.g. "F00015"
		// becomes "E00015". An id without F stays unchanged.
		String newIdDokumentu=idDokumentu.replaceFirst( "F", "E" );
		activityContextMap.put("id_dokumentu",newIdDokumentu );
		
		//ustawienie numeru faktury na pełny numer faktury
		String pelnyNrFaktury=(String)activityContextMap.get("pelny_nr_faktury");
		activityContextMap.put("nr_faktury",pelnyNrFaktury );
		
		//ustawienie barcode na specjalną wartość dla faktury elektronicznej
		activityContextMap.put("nr_barcode","Faktura elektroniczna" );
		
		List<Map<String, Object>> response=new ArrayList<Map<String, Object>>();
		Methods methods= new Methods();
		Map<String, String> mCriteria=new HashMap<String, String>();
		Map<String, String> mCustomKeys=new HashMap<String, String>();
		
	
		//aktualizacja pozycji pierwszej
		String nrZamowienia=(String)activityContextMap.get("t1_nr_zamowienia");
		boolean nrZamowieniaAktualny=false;
		
	
		//pobranie danych kontrahenta na podstawie numeru zamowienia, jezeli numer zamowienia jest pusty pobierz na podstawie nipu dostawcy
		if(!nrZamowienia.equals( "" )) //aktualizacja zamówienia jesli istnieje fizyczny numer zamówienia
		{
			log.debug( "pobieranie danych kontrahenta na podstawie nr zamówienia" );
			mCriteria.put( "GetDataChooserContentServlet_parameter_query",nrZamowienia );
			mCriteria.put( "nr_dostawcy_sap","" );
			mCriteria.put( "typ_faktury","" );
			mCustomKeys.put( "key", "ZAMOWIENIE" );
			mCustomKeys.put( "key_limitandoffset", "TRUE");
			// Uses the ZAMOWIENIE key; any returned row counts as a match, and only the first
			// row's fields are copied into the context.
			response=methods.getDataFromDB(mCustomKeys,"", "", 20, 0, mCriteria);
			log.debug( "response size:"+response.size() );
			if(response.size()>0) //jesli zwroci co najmniej jeden rekord
			{
				nrZamowieniaAktualny=true;
				activityContextMap.put("t1_nr_zamowienia",nrZamowienia );
				activityContextMap.put("nr_dostawcy_sap",response.get( 0 ).get( "nr_dostawcy" ) );
				activityContextMap.put("nazwa_dostawcy",response.get( 0 ).get( "nazwa" ) );
				activityContextMap.put("nip_dostawcy_sap",response.get( 0 ).get( "nip" ) );
				activityContextMap.put("t1_wartosc_zamowienia",response.get( 0 ).get( "wartosc_netto" ) );
				activityContextMap.put("waluta",response.get( 0 ).get( "waluta" ) );
				activityContextMap.put("grupa_kont",response.get( 0 ).get( "grupa_kont" ) );
				activityContextMap.put("miasto",response.get( 0 ).get( "miasto" ) );
				activityContextMap.put("kod_pocztowy",response.get( 0 ).get( "kod_pocztowy" ) );
				activityContextMap.put("ulica",response.get( 0 ).get( "ulica" ) );
				activityContextMap.put("kraj",response.get( 0 ).get( "kraj" ) );
				activityContextMap.put("warunek_platnosci",response.get( 0 ).get( "warunki_platnosci_jednostka" ) );
				activityContextMap.put("forma_platnosci",response.get( 0 ).get( "forma_platnosci" ) );
				activityContextMap.put("dzial_gospodarczy",response.get( 0 ).get( "zaklad" ) );
				activityContextMap.put("jednostka_gospodarcza",response.get( 0 ).get( "jednostka" ) );
			}
		}
		
		// The fallback reuses mCriteria, so the nr_dostawcy_sap and typ_faktury entries from the
		// order branch stay in it if that branch ran. The first row is read directly, so an empty
		// result makes get(0) throw IndexOutOfBoundsException.
		if(!nrZamowieniaAktualny)
		{
			log.debug( "pobieranie danych kontrahenta na podstawie nipu" );
			String nipDostawcy=(String)activityContextMap.get("nip_dostawcy_sap");
			mCriteria.put( "nazwa_dostawcy",nipDostawcy );
			mCriteria.put( "GetDataChooserContentServlet_parameter_query","" );
			mCriteria.put( "jednostka_gospodarcza","2000" );
			mCustomKeys.put( "key", "DOSTAWCA" );
			response=methods.getDataFromDB(mCustomKeys,"", "", 0, 0, mCriteria);
			log.debug( "response size:"+response.size() );
		
			//uzupelnienie danych kontrahenta z pierwszego rekordu
			activityContextMap.put("nazwa_dostawcy",response.get( 0 ).get( "nazwa" ) );
			activityContextMap.put("miasto",response.get( 0 ).get( "miasto" ) );
			activityContextMap.put("kod_pocztowy",response.get( 0 ).get( "kod_pocztowy" ) );
			activityContextMap.put("miasto",response.get( 0 ).get( "miasto" ) );
			activityContextMap.put("ulica",response.get( 0 ).get( "ulica" ) );
			activityContextMap.put("kraj",response.get( 0 ).get( "kraj" ) );
			activityContextMap.put("nr_dostawcy_sap",response.get( 0 ).get( "nr_kontrahenta_sap" ) );
			activityContextMap.put("grupa_kont",response.get( 0 ).get( "grupa_kont" ) );
			activityContextMap.put("waluta",response.get( 0 ).get( "waluta" ) );
			activityContextMap.put("warunek_platnosci",response.get( 0 ).get( "warunki_platnosci_jednostka" ) );
		}
	
	}
	
	// Skan faktury przesłanej mailem
	private static void scanPreprocessing()
	{
		// Applies the same first-F-to-E id rewrite and fixed barcode text as
		// efakturaPreprocessing, but changes no supplier or invoice-number data.
		log.debug( "scanPreprocessing" );
		
		//ustawienie unikatowego id dla faktury ze skanu zmiana z F na E
		String idDokumentu=(String)activityContextMap.get("id_dokumentu");
		String newIdDokumentu=idDokumentu.replaceFirst( "F", "E" );
		activityContextMap.put("id_dokumentu",newIdDokumentu );
		
		//ustawienie barcode na specjalną wartość dla faktury elektronicznej zeskanowanej
		activityContextMap.put("nr_barcode","Faktura elektroniczna" );
		

	}	
	

}
