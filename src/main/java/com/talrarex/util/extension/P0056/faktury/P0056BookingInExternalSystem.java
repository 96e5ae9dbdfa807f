package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.CommentsTable;
import com.talrarex.util.extension.P0056.AlloySystemIntegration;
import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.talrarex.util.extension.P0056.P0056XmlTools;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.w3c.dom.Document;

/**
 * Workflow tool that takes the next iScala booking number for the invoice, writes the
 * supplier-invoice XML file and stores the number, year and status back into the process context.
 */
public class P0056BookingInExternalSystem {

	public static Logger log = Logger.getLogger(P0056BookingInExternalSystem.class);

	/**
	 * Any exception is saved as a process comment under "admin" and rethrown, so the activity
	 * fails. The context is written back only at the end, after the XML file is on disk.
	 */
	public static void execute(AppParameter s_processid,
			AppParameter s_activityid, AppParameter transaction)
			throws ClassNotFoundException, Exception {

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();

		log.trace("P0056BookingInExternalSystem - processid: "+sProcessId+", activityid: "+sActivityId);

		try{

			//context procesu
			Map<String, Object> processContext = ps.getProcessContext(sProcessId);
			String akcja = (String)processContext.get("akcja");
			String poprzedni_etap = (String)processContext.get("poprzedni_etap");
			String id_typu_kosztu = (String)processContext.get("id_typu_kosztu");
			
			// Cost type "5" also sends the booking table to Alloy before any iScala number is
			// taken, so a failure there stops the booking. id_typu_kosztu must be present, or
			// compareTo throws.
			if(id_typu_kosztu.compareTo("5") == 0) {
				//tabela dekretacji
				List<Map<String, String>> tabela = DynamicTableFunctions.convertFromMapToListOfMaps(
						processContext,
						P0056Tools.COL_IDS_DEKRET);

				String invoice_no = (String) processContext.get("nr_faktury");
				String invoice_date = (String) processContext.get("data_wystawienia_faktury");
				// Only the first of the comma-separated document ids is passed on: "12,34" gives
				// "12".
				String docId = ((String) processContext.get("DocIds")).split(",")[0];

				//generowanie danych dla Alloy i aktualizowanie w nim danych
				AlloySystemIntegration.updateDataInAlloy(invoice_no, invoice_date, docId, tabela);
			}
			
			
			//format numerow dokumentow ksiegowych w iScala
			DecimalFormat df = new DecimalFormat("000000");
			//formaty dat
			SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			//rok dla ktorego generowany zostanie identyfikator numeru dok. ksiegowego
			//dla wybranej daty ksiegowania dla faktury
			String data_ksiegowania = (String) processContext.get("data_ksiegowania");
			// data_ksiegowania must be yyyy-MM-dd. "2017-07-25" gives rok "2017", which also picks
			// the per-year sequence seq_iscala_id_2017.
			String rok = sdf_year.format(sdf.parse(data_ksiegowania));

			//pobieranie kolejnego numeru z sekwencji dla danego roku
			long number = SequenceUtils.nextValue("seq_iscala_id_"+rok);

			//sprawdzenie zakresu numerow wystawiania dla dokumentow ksiegowych
			String range_start = P0056Tools.getConfigurationData("Zakres numerów iScala - początek", false);
			String range_stop = P0056Tools.getConfigurationData("Zakres numerów iScala - koniec", false);

			// Both configured bounds must be numeric text. An empty or non-numeric value throws
			// NumberFormatException, which ends in the catch below.
			long lRangeStart = Long.valueOf(range_start);
			long lRangeStop = Long.valueOf(range_stop);

			// The sequence value is an offset from the configured start. Start 10000 and sequence
			// value 5 give 10005, formatted as "010005". With a stop of 10004 that number is
			// rejected. Only the upper bound is checked, and the format pads to at least six
			// digits but never cuts longer numbers.
			number = lRangeStart + number;

			if(lRangeStop < number) {
				throw new Exception("Zakres dopuszczalnych numerów księgowania w iScala w roku "+rok+" został przekroczony. Skontaktuj się z administratorem systemu.");
			}

			//zeby numer mial poprawny format
			String nr_iscala = df.format(number);

			//dodajemy do kontekstu odpowiednie wartosci 
			//nr_dokumentu_iscala; rok_dokumentu_iscala
			processContext.put("nr_dokumentu_iscala", nr_iscala);
			// The file name below uses rok followed by the unpadded number: "2017" and 10005 give
			// "201710005.xml".
			processContext.put("rok_dokumentu_iscala", rok);

			//generowanie poprawnych plikow XML

			//pobieranie konfiguracji
			String xml_target_path = P0056Tools.getConfigurationData("Ścieżka plików księgowania", false);

			// StringUtils.isEmpty covers both null and "". The path is joined to the file name
			// with no separator added, so it has to end with one.
			if(StringUtils.isEmpty(xml_target_path)) {
				throw new Exception("Brak ustalonej ścieżki do zapisu plików XML z danymi księgowania w iScala. Skontaktuj się z administratorem systemu.");
			}

			//przetworzenie tabel na liste maap
			LinkedHashMap<String, Object> mapOfData = 
					przetworzenieDanychKsiegowych(processContext);

			//generowanie dokumentu XML dla Supplier invoice
			Document xmlDoc = P0056XmlTools.generateXmlDocumentFromListOfData("dta:SupplierInvoice", mapOfData);

			//przygotowanie nazwy pliku wzgledem nr dokumentow
			String file_name = rok+number+".xml";

			//zapisanie pliku XML
			boolean saveOk = saveFileToDisk(xml_target_path, xmlDoc, file_name);

			// saveFileToDisk reports failure by returning false instead of throwing, so it is
			// turned into an exception here to reach the comment-and-rethrow path.
			if(!saveOk) {
				throw new Exception("Zapis dokumentu na dysku zakończył się niepowodzeniem. Skontaktuj się z administratorem systemu.");
			}
			
			akcja = "ok";		
			processContext.put("akcja", akcja);

			if(akcja.compareTo("error") == 0 && poprzedni_etap.compareTo("Weryfikacja księgowa") == 0) {
				processContext.put("status_faktury", "Weryfikacja księgowa");
			} else if(akcja.compareTo("error") == 0 && poprzedni_etap.compareTo("Poprawa faktury po nieudanym księgowaniu") == 0){
				processContext.put("status_faktury", "Poprawa faktury po nieudanym księgowaniu");
			} else if(akcja.compareTo("ok") == 0){
				processContext.put("status_faktury", "Oczekiwanie na potwierdzenie księgowania");
			}

			// Nothing is stored in the context before this call. After an earlier failure the
			// context is unchanged, but the sequence value already taken is not put back by this
			// method.
			ps.setProcessContext(sProcessId, processContext);
		} catch(Exception e){
			// The exception message becomes an admin comment stamped with the current time in
			// milliseconds. The exception is then rethrown so the engine sees the failure.
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment=new CommentsTable(sProcessId,sActivityId,"admin",e.getMessage(),lTime);
			CommentDAO.addComment(ctComment);
			throw e;
		}
		
		log.trace("P0056BookingInExternalSystem finished - processid: "+sProcessId+", activityid: "+sActivityId);

	}

	/**
	 * metoda przetwarzajaca dane z kontekstu procesu
	 * do postaci mapy (a ta mapa nastepnie potrzebna bedzie do 
	 * wygenowania dokumentu xml.
	 * Mapa bedzie reprezentowalna przez liste i zagniezdzone w niej mapy.
	 * Kazdy kolejny element listy bedzie tworzony na osobnej linii.
	 * @param processContext
	 * @return
	 * @throws Exception wyjatek normalizowany
	 */
	private static LinkedHashMap<String, Object> przetworzenieDanychKsiegowych
	(Map<String, Object> processContext) throws Exception {
		
		//trzeba obliczyc sume kwot vat i brutto dla wszystkich pozycji stawek vat
		//dane sa zapisane su postaci tekstu tzn 1;2;3;4;5;, gdzie liczby to kwoty czastkowe
		String kwoty_vat_pln = (String) processContext.get("kwota_vat");
		//sumowanie wszystkich kwot
		Double suma_vat_pln = sumTableValues(kwoty_vat_pln);
		
		String kwoty_brutto_pln = (String) processContext.get("kwota_brutto");
		Double suma_brutto_pln = sumTableValues(kwoty_brutto_pln);
		
		
		// LinkedHashMap keeps insertion order, so the entries reach the XML generator in this
		// sequence. Values are plain strings, nested maps for child elements, or lists of row maps
		// whose "rowElementName" entry names each row element.
		LinkedHashMap<String, Object> mapOfData = new LinkedHashMap<String, Object>();
		
		//	<dta:SuppCode>2161</dta:SuppCode>
		mapOfData.put("dta:SuppCode", processContext.get("nr_dostawcy") );
		//	<dta:InvNum>FVM003/2017/0019194</dta:InvNum>
		mapOfData.put("dta:InvNum", processContext.get("nr_faktury_iscala") );
		//	<dta:TransNum>011003/2017</dta:TransNum>
		mapOfData.put("dta:TransNum", processContext.get("nr_dokumentu_iscala") );
		//	<dta:InvDate>2017-07-25</dta:InvDate>
		mapOfData.put("dta:InvDate", processContext.get("data_wystawienia_faktury") );
		//	<dta:BookEntryDate>2017-07-25</dta:BookEntryDate>
		mapOfData.put("dta:BookEntryDate", processContext.get("data_ksiegowania") );
		//	<dta:DueDate>2017-07-25</dta:DueDate>
		mapOfData.put("dta:DueDate", processContext.get("termin_platnosci") ); 
		//	<dta:InvAmntLCU>442.6</dta:InvAmntLCU>
		//kwota w PLN
		
		
		//przeliczanie PLN na kwote wyrazona w walucie 
		//kwota w PLN jest podzielona przez wartosc kursu dla tej waluty
		Double kurs_waluty = (Double)processContext.get("kurs_waluty");
		// The PLN gross is divided by the rate and rounded to two places. 442.6 at a rate of 4.25
		// gives 104.14. kurs_waluty must be stored as a Double, and a missing rate yields 0.0.
		Double suma_brutto_w_walucie = calculateCurrencyValue(suma_brutto_pln, kurs_waluty);
		
		// String.valueOf on a double prints 442.6 rather than 442.60. It switches to exponent
		// notation from 10000000 upward.
		mapOfData.put("dta:InvAmntLCU", String.valueOf(suma_brutto_pln) );
		//	<dta:CurrCodeLCU>PLN</dta:CurrCodeLCU>
		mapOfData.put("dta:CurrCodeLCU", "PLN" );
		mapOfData.put("dta:InvAmntOCU", String.valueOf(suma_brutto_w_walucie) );
		//	<dta:CurrCodeOCU>PLN</dta:CurrCodeOCU>
		mapOfData.put("dta:CurrCodeOCU", processContext.get("waluta") );
		
		//suma z TaxAmnt
		mapOfData.put("dta:SalesTaxAmnt", String.valueOf(suma_vat_pln) );
		//<dta:AccStr>
		LinkedHashMap<String, String> mapData = new LinkedHashMap<String, String>();
		String nr_dostawcy = (String) processContext.get("nr_dostawcy");
		
		
		//pobieranie konta rozrachunkowego dla dostawcy
		
		
		String konto = IScalaSystemIntegration.getContractorAccount(nr_dostawcy);
		// The supplier settlement account is required. It is reused below for the "9"-prefixed
		// currency line and for the closing line of foreign-currency invoices.
		if(konto == null || konto.compareTo("") == 0) {
			throw new Exception("Dla dostawcy "+nr_dostawcy+" nie można pobrać konta rozrachunkowego, "
					+ "przez co księgowanie nie jest możliwe. Skontaktuj się z administratorem systemu.");
		}
		
		//	<dta:Account>2304</dta:Account>
		mapData.put("dta:Account", konto);
		//	<dta:AccDim1/>
		mapData.put("dta:AccDim1", "");
		//	<dta:AccDim2/>
		mapData.put("dta:AccDim2", "");
		//	<dta:AccDim3/>
		mapData.put("dta:AccDim3", "");
		//	<dta:AccDim4/>
		mapData.put("dta:AccDim4", "");
		//</dta:AccStr>
		mapOfData.put("dta:AccStr", mapData);
		//	<dta:BEDateInv>1900-01-01</dta:BEDateInv>
		mapOfData.put("dta:BEDateInv", "1900-01-01");
	
		//	<dta:InvTax>
		//		<dta:TaxCode>PL0230</dta:TaxCode>
		//		<dta:TaxRate>0.000</dta:TaxRate>
		//		<dta:TaxBasis>408.00</dta:TaxBasis> - kwota brutto
		//		<dta:TaxAmnt>0.00</dta:TaxAmnt> - kwota vat
		//		<dta:Remark>01</dta:Remark> - data odliczenia vat
		//	</dta:InvTax>
	
		List<Map<String, String>> tabelaVat = DynamicTableFunctions.convertFromMapToListOfMaps(
				processContext,
				P0056Tools.COL_IDS_VAT);
		// This list is replaced below and then holds the transaction lines.
		ArrayList<LinkedHashMap<String, Object>> tableContent = new ArrayList<LinkedHashMap<String, Object>>();
		
		//pomocnicza tablica sum kont VAT (ich wartosci)
		//liczenie tych wartosci bedzie wieksza dokladnoscia.
		//liczenie sumy po pozycji moga wystepowac bledy wynikajace
		//z palsowania ulamkow liczb zmiennoprzecinkowych
		//tej operacji podlegaja same numery kont
		LinkedHashMap<String, Double> tableOfVatAccounts = new LinkedHashMap<String, Double>();
		
		//pobiranie kolejnych pozycji z tabeli VAT
		for(Map<String, String> linia: tabelaVat) {
			//konto vat po kodzie vat
			String kod_stawki_vat = linia.get("kod_stawki_vat");
			// An unknown VAT code gives "", so such rows add up under an empty account key and
			// produce a VAT line with an empty Account. The VAT code list is fetched again for
			// every row.
			String konto_stawki_vat = getAccountForVatCode(kod_stawki_vat);

			//mapa dla pojedynczej linii
			LinkedHashMap<String, Object> oneRowData = new LinkedHashMap<String, Object>();
			//	<dta:InvTax>
			oneRowData.put("rowElementName", "dta:InvTax");
			//		<dta:TaxCode>PL0001</dta:TaxCode> kod stawki vat
			oneRowData.put("dta:TaxCode", linia.get("kod_stawki_vat")); 
			//		<dta:TaxRate>0.230</dta:TaxRate> - procent
			oneRowData.put("dta:TaxRate", linia.get("procent_vat")); 
			//		<dta:TaxBasis>408.00</dta:TaxBasis> - kwota brutto
			oneRowData.put("dta:TaxBasis", linia.get("kwota_brutto")); 
			//		<dta:TaxAmnt>93.84</dta:TaxAmnt> - kwota vat
			oneRowData.put("dta:TaxAmnt", linia.get("kwota_vat")); 
			//		<dta:Remark>01</dta:Remark> - data odliczenia vat
			oneRowData.put("dta:Remark", linia.get("data_odliczenia_vat")); 
			//	</dta:InvTax>
			tableContent.add(oneRowData);
			
			//dodawanie wartosci do tablicy sum kont vat
			Double vatAccountSum = tableOfVatAccounts.get(konto_stawki_vat);
			
			// The first amount for an account is stored as parsed. Later amounts are added as
			// whole grosze: 93.84 + 0.01 gives 9384 + 1 = 9385, which is 93.85, with no binary
			// fraction drift. kwota_vat must parse, or the booking fails.
			if(vatAccountSum == null) { //jesli nie ma takiego klucza, to nie trzeba sumowac
				//dlatego bierzemy wartosc kwoty vat bez
				//koniecznosci jej przeksztalcania
				tableOfVatAccounts.put(konto_stawki_vat, Double.valueOf(linia.get("kwota_vat")));
			} else { //jesli klucz juz istnieje, to trzeba przeliczyc wartoci i je dodac
				//dotychczasowa suma dla konta vat w groszach
				Long lVatAccountSum = Math.round(vatAccountSum*100);
				//liczba ktora ma zostac dodana do wartosci konta
				Long lValueToAdd = Math.round(Double.valueOf(linia.get("kwota_vat"))*100);
				//dodawanie do siebie tych dwoch liczb (w postaci Long)
				Long lSum = lVatAccountSum + lValueToAdd;
				//ponowne przeksztalcenie liczbu na format Double
				Double newVatAccountSum = ((double)lSum.longValue()) / 100;
				tableOfVatAccounts.put(konto_stawki_vat, newVatAccountSum);
			}
			
		}
		
		//klucz glowny dla powyzszej listy dodawany jest do glownej (top level) mapy
		mapOfData.put("dta:InvTaxes", tableContent );
		
		//Tworzenie "tabeli kont" z danych dekretacji
		
		
		List<Map<String, String>> tabelaDekretacji = DynamicTableFunctions.convertFromMapToListOfMaps(
				processContext,
				P0056Tools.COL_IDS_DEKRET);
		
		tableContent = new ArrayList<LinkedHashMap<String, Object>>();
		
		//pobieranie kolejnych bloków dekretacji
		for(Map<String, String> linia: tabelaDekretacji) {
			//jesli wartosc nettoDekretacji sie rowna 0, to trzeba pominac ten wiersz
			Double kwota_netto_linii = Double.valueOf(linia.get("kwota_czastkowa_netto"));
			// Rows with zero net are left out. Double.compareTo ranks -0.0 below 0.0, so a "-0"
			// row is kept.
			if(kwota_netto_linii.compareTo(0.) == 0) {
				continue;
			} else {
				//mapa dla pojedynczej linii
				LinkedHashMap<String, Object> oneRowData = new LinkedHashMap<String, Object>();
				//	<dta:TransLine>
				oneRowData.put("rowElementName", "dta:TransLine");
					//	<dta:AccStr>
					LinkedHashMap<String, String> mapSubData = new LinkedHashMap<String, String>();
						//		<dta:Account>418211</dta:Account>
						mapSubData.put("dta:Account", linia.get("konto_fin"));
						//		<dta:AccDim1>403328</dta:AccDim1>
						mapSubData.put("dta:AccDim1", linia.get("konto_pln") );
						//		<dta:AccDim2>020</dta:AccDim2>
						mapSubData.put("dta:AccDim2", linia.get("sbu") );
						//		<dta:AccDim3>110DY063</dta:AccDim3>
						mapSubData.put("dta:AccDim3", linia.get("cpk") );
						//dane dodatkowe dla NKUP
						String kupnkup = linia.get("kupnkup");
						// kupnkup must be present. Only NKUP (any case) gets AccDim4 "10". Other
						// rows get no AccDim4 entry at all.
						if(kupnkup.compareToIgnoreCase("NKUP") == 0) {
							//		<dta:AccDim4/>
							mapSubData.put("dta:AccDim4", "10");
						}
					//	</dta:AccStr>
					oneRowData.put("dta:AccStr", mapSubData);
					//	<dta:AmntLCU>442.6</dta:AmntLCU>
					oneRowData.put("dta:AmntLCU", linia.get("kwota_czastkowa_netto") );
					//	<dta:TransText>FV/000030(9274002001)</dta:TransText>
					oneRowData.put("dta:TransText", linia.get("opis_linii") );
				//	</dta:TransLine>
				tableContent.add(oneRowData);
			}
		}
		
		//przeliczenie pozycji dla vat
		Iterator iter = tableOfVatAccounts.keySet().iterator();
		
		// VAT lines follow the posting lines, one per account in order of first appearance.
		// Accounts whose total is zero are dropped.
		while(iter.hasNext()) {
			String vatAccountNumber = (String)iter.next();
			Double vatAccountValue = tableOfVatAccounts.get(vatAccountNumber);
			
			if(vatAccountValue.compareTo(0.) == 0) {
				continue;
			} else {
				
				//mapa dla pojedynczej linii
				LinkedHashMap<String, Object> oneRowData = new LinkedHashMap<String, Object>();
				// <dta:TransLine>
				oneRowData.put("rowElementName", "dta:TransLine");
					//<dta:AccStr>
					LinkedHashMap<String, String> mapSubData = new LinkedHashMap<String, String>();
						//		<dta:Account>42823</dta:Account>
						mapSubData.put("dta:Account", vatAccountNumber );
						//		<dta:AccDim1/>
						mapSubData.put("dta:AccDim1", "");
						//		<dta:AccDim2/>
						mapSubData.put("dta:AccDim2", "");
						//		<dta:AccDim3/>
						mapSubData.put("dta:AccDim3", "");
						//		<dta:AccDim4/>
						mapSubData.put("dta:AccDim4", "");
					//</dta:AccStr>
					oneRowData.put("dta:AccStr", mapSubData);
					//	<dta:AmntLCU>93.84</dta:AmntLCU>
					oneRowData.put("dta:AmntLCU", String.valueOf(vatAccountValue) );
					//	<dta:TransText>VAT -> 42823</dta:TransText>
					oneRowData.put("dta:TransText", "VAT -> "+vatAccountNumber);
				//</dta:TransLine>
				tableContent.add(oneRowData);
			}
		}
		
		//jesli waluta jest inna niz PLN, to trzeba dodac juli 9xxxx (w zaleznosci od konta)
		//ta pozycja ma operowac na wartosciach z CurrAmnt (w dobrej walucie)
		//	<dta:TransLine>
		//		<dta:AccStr>
		//			<dta:Account>923570</dta:Account>
		//			<dta:AccDim1/>
		//			<dta:AccDim2/>
		//			<dta:AccDim3/>
		//			<dta:AccDim4/>
		//		</dta:AccStr>
		//		<dta:AmntOCU>-93.37</dta:AmntOCU>
		//		<dta:TransText>GROSS VAL->9264009*</dta:TransText>
		//	</dta:TransLine>
		
		String waluta = (String)processContext.get("waluta");
		
		// For foreign currency, an extra line goes to the supplier account prefixed with "9",
		// carrying the negated converted gross. Account "2304" and 104.14 give "92304" and
		// -104.14. waluta must be set.
		if(waluta.compareToIgnoreCase("PLN") != 0) {
			if(kurs_waluty == null) {
				throw new Exception("Brak kursu waluty "+waluta+", przez co księgowanie nie jest możliwe. "
						+ "Skontaktuj się z administratorem systemu.");
			}
			//mapa dla pojedynczej linii
			LinkedHashMap<String, Object> oneRowData = new LinkedHashMap<String, Object>();
			// <dta:TransLine>
			oneRowData.put("rowElementName", "dta:TransLine");
				//<dta:AccStr>
				LinkedHashMap<String, String> mapSubData = new LinkedHashMap<String, String>();
					//		<dta:Account>923570</dta:Account>
					//konto rozrachunkowe dostawcy poprzedzone "9"
					mapSubData.put("dta:Account", "9"+konto);
					//		<dta:AccDim1/>
					mapSubData.put("dta:AccDim1", "");
					//		<dta:AccDim2/>
					mapSubData.put("dta:AccDim2", "");
					//		<dta:AccDim3/>
					mapSubData.put("dta:AccDim3", "");
					//		<dta:AccDim4/>
					mapSubData.put("dta:AccDim4", "");
				//</dta:AccStr>
				oneRowData.put("dta:AccStr", mapSubData);
				
				//	<dta:AmntOCU>-93.37</dta:AmntOCU>
				//kwota liczona z wartosci w waluscie - zaokrąglona
				oneRowData.put("dta:AmntOCU", String.valueOf(suma_brutto_w_walucie*-1d) );
				//	<dta:TransText>GROSS VAL->2500</dta:TransText>
				oneRowData.put("dta:TransText", "GROSS VAL->2500");
			//</dta:TransLine>
			tableContent.add(oneRowData);
			
			
		}
		
		//	<dta:TransLine>
		//		<dta:AccStr>
		//			<dta:Account>2504</dta:Account>
		//			<dta:AccDim1/>
		//			<dta:AccDim2/>
		//			<dta:AccDim3/>
		//			<dta:AccDim4/>
		//		</dta:AccStr>
		//		<dta:AmntLCU>-535.29</dta:AmntLCU>
		//		<dta:TransText>Faktura PROFORMA nr PL0000/2017               </dta:TransText>
		//	</dta:TransLine>

		//kwota w PLN ma miec wartosc calkowitej sumy brutto
		LinkedHashMap<String, Object> oneRowData = new LinkedHashMap<String, Object>();
		// <dta:TransLine>
		oneRowData.put("rowElementName", "dta:TransLine");
			//<dta:AccStr>
			LinkedHashMap<String, String> mapSubData = new LinkedHashMap<String, String>();
				//<dta:Account>2504</dta:Account>
				//jesli waluta jest rozna od PLN, to uzywane jest konto rozrachunkowe dostawcy
				if(((String)processContext.get("waluta")).compareToIgnoreCase("PLN") != 0) {
					// The closing line carries the negated PLN gross, for example 535.29 gives
					// -535.29. It posts to the supplier account for foreign currency and to "2500"
					// for PLN.
					mapSubData.put("dta:Account", konto);
				} else {
					mapSubData.put("dta:Account", "2500");
				}

				//		<dta:AccDim1/>
				mapSubData.put("dta:AccDim1", "");
				//		<dta:AccDim2/>
				mapSubData.put("dta:AccDim2", "");
				//		<dta:AccDim3/>
				mapSubData.put("dta:AccDim3", "");
				//		<dta:AccDim4/>
				mapSubData.put("dta:AccDim4", "");
			//</dta:AccStr>
			oneRowData.put("dta:AccStr", mapSubData);
			//	<dta:AmntLCU>-535.29</dta:AmntLCU>
			//suma brutto w PLN ze znakiem ujemnym
			oneRowData.put("dta:AmntLCU", String.valueOf(suma_brutto_pln*-1d) );
			//	<dta:TransText>GROSS VAL->2500</dta:TransText>
			oneRowData.put("dta:TransText", "GROSS VAL->2500");
		//</dta:TransLine>
		tableContent.add(oneRowData);
		
		mapOfData.put("dta:Transaction", tableContent );
		
		//	<dta:UserArea>
		//		<dta:PaymentBlock>0</dta:PaymentBlock>(jesli warunek platnosci ma wartosc "00" to 1, w przeciwnym razie 0)
		//	</dta:UserArea>
			
		mapData = new LinkedHashMap<String, String>();
		
		String warunek_platnosci = (String)processContext.get("warunek_platnosci");
		// Only a payment term of exactly "00" sets PaymentBlock to 1. warunek_platnosci must be
		// present.
		if(warunek_platnosci.compareTo("00") == 0) {
			mapData.put("dta:PaymentBlock", "1");
		} else {
			mapData.put("dta:PaymentBlock", "0");
		}
		
		mapOfData.put("dta:UserArea", mapData);
		
	
		return mapOfData;
	}

	
	/**
	 * funkcja przeliczajaca PLN na kwote wyrazona w walucie
	 * @param suma_brutto_pln
	 * @param kurs_waluty
	 * @return
	 */
	private static Double calculateCurrencyValue(Double suma_brutto_pln, Double kurs_waluty) {
		
		// Any failure only logs and returns 0.0. The caller stops a foreign-currency booking when
		// the rate is missing.
		Double dResult = 0.;
		
		try {
		
			//wynik zaokraglany do dwoch miejsc po przecinku
			Double tempResult = suma_brutto_pln / kurs_waluty.doubleValue();
			Long lResult = Math.round(tempResult*100);
			dResult = ((double)lResult.longValue()) / 100;
		} catch(Exception e){
			log.error("Błąd przeliczania kwoty w PLN na kwotę w walucie. Kwota: "+suma_brutto_pln+"; kurs: "+kurs_waluty);
		}
		
		return dResult;
		
	}
	
	
	/**
	 * funkcja pozwalajaca zapisac obiekt dokumentu xml na dysku
	 * w okreslonym miejscu i pod okreslona nazwa
	 * @param path scieżka zapisu
	 * @param xmlDoc dokument xml
	 * @param fileName nazwa dokumentu
	 * @return czy udało się zapisać doukmenty
	 * @throws Exception 
	 */
	private static boolean saveFileToDisk(String path,
			Document xmlDoc, String fileName) throws Exception {

		// Every failure is logged and reported as false. Nothing is thrown to the caller.
		boolean answer = false;
		
		File file = null;
		
		try{
			//zamiana xmla do String
			StringWriter stw = new StringWriter();
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.transform(new DOMSource(xmlDoc), new StreamResult(stw));
			String stwAsString = stw.toString();

			file = new File(path+fileName);

			// UnicodeLittle is Java's UTF-16 little-endian charset with a byte-order mark.
			FileUtils.writeStringToFile(file, stwAsString, "UnicodeLittle");

			answer = true;
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return answer;
	}
	
	/**
	 * funckja zastepuje wszystkie polskie znaki ich odpowiednikami
	 * @param value
	 * @return
	 */
	private static String replacePolishSigns(String value) {
		
		//ę, ó, ą, ś, ł, ż, ź, ć, ń, 
		
		//ę
		value = value.replace("ę", "e");
		value = value.replace("Ę", "E");
		//ó
		value = value.replace("ó", "o");
		value = value.replace("Ó", "O");
		//ą
		value = value.replace("ą", "a");
		value = value.replace("Ą", "A");
		//ś
		value = value.replace("ś", "s");
		value = value.replace("Ś", "S");
		//ł
		value = value.replace("ł", "l");
		value = value.replace("Ł", "L");
		//ż
		value = value.replace("ż", "z");
		value = value.replace("Ż", "Z");
		//ź
		value = value.replace("ź", "z");
		value = value.replace("Ź", "Z");
		//ć
		value = value.replace("ć", "c");
		value = value.replace("Ć", "C");
		//ń
		value = value.replace("ń", "n");
		value = value.replace("Ń", "N");	
		
		return value;
	}

	/**
	 * Sums ";"-separated amounts in whole grosze: "0.1;0.2;" gives 10 + 20 = 30, which is 0.3. A
	 * trailing ";" adds no element. Pieces that do not parse are logged and skipped, so "" sums to
	 * 0.0. A null input throws.
	 */
	private static Double sumTableValues(String amounts) {
		
		String[] tabAmounts = amounts.split(";");
		
		//suma zliczana jest w zaokrąglonych liczbach
		Double answer = 0.;
		Long lAnswer = 0L;
		
		for(int i=0; i < tabAmounts.length; i++) {
			
			try {
				Double doubleAmount = Double.valueOf(tabAmounts[i]);
				Long lAmount = Math.round(doubleAmount*100);
				lAnswer = lAnswer + lAmount;
			} catch(NumberFormatException e) {
				log.info("Błąd przetwarzania stringa na liczbę, dla wartości "+tabAmounts[i]);
			}
			
		}
		
		answer = ((double)lAnswer.longValue()) / 100;
		
		return answer;
	}
	
	/**
	 * pobranie z mapy kont odpowiedniego konta według kodu VAT
	 * @param vat_code kod vat
	 * @return konto dla vat lub pusty napis jesli brak
	 */
	private static String getAccountForVatCode(String vat_code) {
		
		// Returns the account of the first matching code, or "" when none matches. A null code
		// throws from compareTo.
		String answer = "";
		
		List<Map<String, String>> listOfVatCodes = IScalaSystemIntegration.getListVatCode();
		
		for(Map<String, String> oneVatCode: listOfVatCodes) {
			
			String kod = oneVatCode.get("kod_vat");
			
			if(kod.compareTo(vat_code) == 0) {
				answer = oneVatCode.get("konto");
				break;
			}
			
		}
		
		return answer;
	}
}
