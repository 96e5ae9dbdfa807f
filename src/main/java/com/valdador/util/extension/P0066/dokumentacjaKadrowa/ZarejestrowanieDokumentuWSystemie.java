/*
 * Copies case data gathered by a workflow process into the index fields of the first document
 * attached to that process, then saves that document. execute reads the process context once,
 * walks the document's index list, and for each index label it recognises sets the value of the
 * matching context key; unrecognised labels keep their value. Everything is saved in a single
 * updateDocument call after the loop. rewriteIndexByNames is a separate static helper that copies
 * values between two index lists by matching names.
 */
package com.valdador.util.extension.P0066.dokumentacjaKadrowa;

import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ZarejestrowanieDokumentuWSystemie {
	
	public static Logger log = Logger.getLogger(ZarejestrowanieDokumentuWSystemie.class);
	
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
		log.debug("****** ZarejestrowanieUmowyWSystemie void execute ******");

//		get processId
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
                
        ProcessService processService = ServiceFactory.getProcessService();
        FinderFactory.getProcessFinder();
		
		// This one context snapshot feeds every index below, so all values come from the same read
		// of the process.
		Map<String,Object> mProcessMap = processService.getProcessContext(sProcessId);

		// These three reads are cast to String, so a value of another type stored under
		// rodzaj_dokumentu, miejsce_w_kartotece or ilosc_dni throws ClassCastException before any
		// document is touched.
		String sRodzajDokumentu = (String) mProcessMap.get("rodzaj_dokumentu");
		String sMiejsceWKartotece = (String) mProcessMap.get("miejsce_w_kartotece");
		String sTest = (String) mProcessMap.get("ilosc_dni");
		log.debug("ilosc dni = " + sTest);
		
		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		
		// przepisanie zmiennych procesu do indeksów pierwszego dokumentu z procesu
		List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
		
		// Only one document is updated, the first one the finder returns for the process; any
		// other documents attached to the process are left as they are.
		WfDocument document = null;
		
		//pobranie pierwszego dokumentu z procesu
		Iterator it1 = documents.iterator();
		if (it1.hasNext()) {
			WfDocument doc = (WfDocument) it1.next();
			document = doc;
		}
		
		// From here on the code expects a document to have been found, so the process must have at
		// least one attached document.
		List<IndexInfo> indecies = document.getIndexes();
			
		// Values are set on the IndexInfo objects returned by getIndexes, and the same document
		// object is passed to updateDocument after the loop.
		for (IndexInfo index: indecies) {	
			log.debug(index.getName());
			String name = index.getName();
			log.debug("nazwa = " + name);
			
			// The String switch compares with equals, so a match must be exact in case, spacing,
			// punctuation and Polish diacritics: an index named "PESEL" takes
			// mProcessMap.get("pesel"), while "Pesel" matches no case. A label with no case keeps
			// its current value. A matched label whose key is missing from the context gets null
			// from Map.get and passes that null to setValue. Every case ends in break, so no label
			// falls through into the next assignment.
			switch(name) {
			case "adres do korespondencji" :
				index.setValue(mProcessMap.get("adres_do_korespondencji"));
				break;
			case "adres zamieszkania" :
				index.setValue(mProcessMap.get("adres_zamieszkania"));
				break;
			case "data do" :
				index.setValue(mProcessMap.get("data_do"));
				break;
			case "data od" :
				index.setValue(mProcessMap.get("data_od"));
				break;
			case "data rejestracji" :
				index.setValue(mProcessMap.get("data_rejestracji"));
				break;
			case "data rozpoczęcia pracy" :
				index.setValue(mProcessMap.get("data_rozpoczecia_pracy"));
				break;
			case "data urodzenia" :
				index.setValue(mProcessMap.get("data_urodzenia"));
				break;
			case "data weryfikacji dokumentu" :
				index.setValue(mProcessMap.get("data_weryfikacji_dokume"));
				break;
			case "data wypłaty" :
				index.setValue(mProcessMap.get("data_wyplaty"));
				break;
			case "data zawarcia umowy" :
				index.setValue(mProcessMap.get("data_zawarcia_umowy"));
				break;
			case "dni choroby art.92 KP z ostatniego świadectwa pracy" :
				index.setValue(mProcessMap.get("dni_choroby"));
				break;
			case "dni urlopu z ostatniego świadectwa pracy" :
				index.setValue(mProcessMap.get("dni_urlopu"));
				break;
			case "dni urlopu na żądanie z ostatniego świadectwa pracy" :
				index.setValue(mProcessMap.get("dni_urlopu_na_zadanie"));
				break;
			case "ilość dni" :
				index.setValue(mProcessMap.get("ilosc_dni"));
				break;	
			case "imię i nazwisko, PESEL członka rodziny zgłaszanego do ubezpieczenia zdrowotnego" :
				index.setValue(mProcessMap.get("imie_i_nazwisko_pesel"));
				break;
			case "imię (imiona) i nazwisko" :
				index.setValue(mProcessMap.get("imie_imiona_i_nazwisko"));
				break;
			case "koszty uzyskania" :
				index.setValue(mProcessMap.get("koszty_uzyskania"));
				break;																																		
			case "kwota brutto" :
				index.setValue(mProcessMap.get("kwota_brutto"));
				break;
			case "kwota zajętego wynagrodzenia" :
				index.setValue(mProcessMap.get("kwota_zajetego_wynagrodzenia"));
				break;
			case "miejsce w kartotece" :
				index.setValue(mProcessMap.get("miejsce_w_kartotece"));
				break;
			case "miejsce wykonania pracy" :
				index.setValue(mProcessMap.get("miejsce_wykonania_pracy"));
				break;
			case "miejsce zawarcia umowy" :
				index.setValue(mProcessMap.get("miejsce_zawarcia_umowy"));
				break;
			case "nazwa szkoły" :
				index.setValue(mProcessMap.get("nazwa_szkoly"));
				break;
			case "nazwisko rodowe" :
				index.setValue(mProcessMap.get("nazwisko_rodowe"));
				break;
			case "NIP (dotyczy osób prowadzących działalność gospodarczą)" :
				index.setValue(mProcessMap.get("nip"));
				break;
			case "numer sprawy" :
				index.setValue(mProcessMap.get("numer_sprawy"));
				break;
			case "okres ważności dokumentu" :
				index.setValue(mProcessMap.get("okres_waznosci_dokumentu"));
				break;
			case "osoba rejestrowana" :
				index.setValue(mProcessMap.get("osoba_rejestrowana"));
			break;
			case "osoba rejestrująca" :
				index.setValue(mProcessMap.get("osoba_rejestrujaca"));
			break;
			case "osoba wystawiająca dokument" :
				index.setValue(mProcessMap.get("osoba_wystawiajaca_dokument"));
				break;
			case "oznaczenie komornika" :
				index.setValue(mProcessMap.get("oznaczenie_komornika"));
				break;
			case "PESEL" :
				index.setValue(mProcessMap.get("pesel"));
				break;
			case "PESEL osoby rejestrowanej" :
				index.setValue(mProcessMap.get("pesel_osoby_rejestrowanej"));
				break;				
			case "rodzaj dokumentu" :
				index.setValue(mProcessMap.get("rodzaj_dokumentu"));
				break;	
			case "rodzaj umowy":
				index.setValue(mProcessMap.get("rodzaj_umowy"));
				break;
			case "rok ukończenia" :
				index.setValue(mProcessMap.get("rok_ukonczenia"));
				break;
			case "stanowisko" :
				index.setValue(mProcessMap.get("stanowisko"));
				break;
			case "typ dokumentu" :
				index.setValue(mProcessMap.get("typ_dokumentu"));
				break;
			case "urząd skarbowy" :
				index.setValue(mProcessMap.get("urzad_skarbowy"));
				break;
			case "uwagi" :
				index.setValue(mProcessMap.get("uwagi"));
				break;
			case "ważne od dnia" :
				index.setValue(mProcessMap.get("wazne_od_dnia"));
				log.debug("OK");
				break;
			case "ważne do dnia" :
				index.setValue(mProcessMap.get("wazne_do_dnia"));
				log.debug("OK");
				break;		
			case "wykształcenie" :
				index.setValue(mProcessMap.get("wyksztalcenie"));
				break;
			case "wynagrodzenie brutto" :
				index.setValue(mProcessMap.get("wynagrodzenie_brutto"));
				break;
			case "zajęcie wynagrodzenia" :
				index.setValue(mProcessMap.get("zajecie_wynagrodzenia"));
				break;
			case "zwolnienie od pracy przewidziane w art.188 KP" :
				index.setValue(mProcessMap.get("zwolnienie_od_pracy"));
				break;
			case "Numer segregatora" :
				index.setValue(mProcessMap.get("numer_segregatora"));
				break;
			}
			
			// Logs the value after the switch, whether it was just set or left unchanged.
			log.debug(index.getValue());
			
		}
		
		
		//************ ZAPIS dokumentu do bazy
		documentService.updateDocument(document);
	}
	
	/**
	 * Copies values from patternIndexes into indextesToChange wherever the names are equal, and
	 * returns the same target list after changing its elements in place. For each target it scans
	 * the patterns in order and stops at the first name match: patterns [X=1, X=2] give a target X
	 * the value 1. A target with no matching pattern, or whose match has a null value, keeps its
	 * old value. The cost is targets × patterns comparisons.
	 */
	public static List<IndexInfo> rewriteIndexByNames(List<IndexInfo> patternIndexes, List<IndexInfo> indextesToChange) {
		Object indexValue = null;
		String sIndexToChangeName = "";
		String sPatternIndexValue = "";
				
		for (IndexInfo indexToChang : indextesToChange) {
			// Reset for each target so that a value found for the previous index cannot be written
			// into one that has no match.
			indexValue = null;
			sIndexToChangeName = indexToChang.getName();
			for (IndexInfo patternIndex : patternIndexes) {
								
				if(patternIndex.getName().equals(sIndexToChangeName)) {
					indexValue = patternIndex.getValue();
					break;
				}
			}
			if(indexValue != null)
				indexToChang.setValue(indexValue);			
		}
		return indextesToChange;
	}
}
