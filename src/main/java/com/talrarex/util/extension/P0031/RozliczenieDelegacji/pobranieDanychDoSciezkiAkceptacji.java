/*
 * Works out the approval path of a travel settlement workflow process and records it in the
 * process context. execute reads the context map and uses the position hierarchy and the amount
 * limits in virtual tables to decide which of the steps keyed pomijamy4, pomijamy6 and pomijamy8
 * are skipped ("tak") or kept ("nie"). It fills in the superior, authorizer, acceptors and
 * accountants, and falls back to process administrators plus an admin comment where no one is
 * found. It then rebuilds the comma-separated DocIds list from the current document selection and
 * saves the map to both the process and the activity context. getHigherPositionSymbol supplies the
 * position symbols that execute checks for "GWIAZDKA", and any exception sets akcja to "blad".
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.UstalenieSposobuObslugiFaktury;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class pobranieDanychDoSciezkiAkceptacji {
	public static Logger log = Logger.getLogger(pobranieDanychDoSciezkiAkceptacji.class);
	
	/**
	 * akcja is an output that is set to "blad" only when an exception escapes. On success it is
	 * left untouched. The save calls at the end are reached only when every step before them
	 * succeeds.
	 */
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction, AppParameter akcja){
		String sProcessId = (String)processId.the_value;
		
		try {
			log.trace("************************* pobranieDanychDoSciezkiAkceptacji execute() ********************");
			
			SharkTransaction st = (SharkTransaction)transaction.the_value;
			Map contextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
			if(contextMap != null){
				//Pobranie kluczowych atrybutow procesu
				String spolka = contextMap.get("spolka").toString();
				String przelozeni = contextMap.get("przelozony").toString();
				String idRozliczenia = contextMap.get("idroz").toString();
				
				log.debug("Sciezka akceptacji dla rozliczenia: " + idRozliczenia);
				
				//Flagi pomijajace kroki sciezki
				boolean pomijamyAutoryzacje = true;
				boolean pomijamyAkceptacje = true;
				boolean pomijamyPrzelozonego = false;
				
				// This login is removed later from the acceptor list. It holds the applicant when
				// they have no superior, or the single superior when that superior has none. Empty
				// means nothing is removed.
				String loginDoUsnieciaZGrupyAkceptujacych = "";
				
				String uzytkownikWnioskujacy = contextMap.get("wnioskujacy").toString();
				String uzytkownikDlaKtoregoSkladanoWniosek = contextMap.get("idpracd").toString();				
								
				log.debug("Sprwadzamy czy przelozony wnioskujacego jest GWIAZDKĄ");
				
				
				// A "GWIAZDKA" symbol among the higher positions of the person the request is for
				// means they have no real superior. An empty list, from no positions or a lookup
				// error, does not count, so the superior step is kept.
				List<String> higherPositionSymbol = getHigherPositionSymbol(uzytkownikDlaKtoregoSkladanoWniosek, spolka);
				if (higherPositionSymbol.indexOf("GWIAZDKA") > -1) {
					//wnioskujacy nie ma przelozonego
					log.debug("Wnioskujacy nie ma przelozonego (GWIAZDKA)");
					pomijamyPrzelozonego = true;
				}				
				
				if(pomijamyPrzelozonego){
					log.debug("Pomijamy krok akceptacji przelozonego");
					log.debug("Pomijamy krok autoryzacji");
					// With no superior, the applicant takes the superior slot and both the
					// superior and authorization steps are skipped. pomijamyAutoryzacje stays
					// true, so the autoryzujacy key is not set in this run.
					contextMap.put("przelozony", uzytkownikDlaKtoregoSkladanoWniosek);
					contextMap.put("pomijamy4", "tak");
					contextMap.put("pomijamy6", "tak");
					loginDoUsnieciaZGrupyAkceptujacych = uzytkownikDlaKtoregoSkladanoWniosek;
				}
				else{//nie pomijamy przelozonego
					contextMap.put("pomijamy4", "nie");
					//pobranie przelożonych
					przelozeni = PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(uzytkownikDlaKtoregoSkladanoWniosek, spolka);
					// An empty result from getSuperior routes the step to every user with the
					// adminProc role and leaves an admin comment on the task saying why.
					if(przelozeni.equals("")){
						//nie znaleziono przelozonych - forwardujemy do adminow procesu
						przelozeni= UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);
						log.debug("Brak zdefiniowanego przelozonego. Przesylamy do administratorow. Dodanie komentarza do zadania");
						String tresc = "Brak zdefiniowanego przelozonego dla " + uzytkownikDlaKtoregoSkladanoWniosek;
						
						DBManagement dbm = new DBManagement();
						Date dDate = new Date();
						Long lTime = dDate.getTime();
						CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", tresc, lTime);
						dbm.addComments(ctComment);
					}
					log.debug("Przelozeni: " + przelozeni);
					contextMap.put("przelozony", przelozeni);					
				}
				
				if(!pomijamyPrzelozonego){
					//sprawdzenie, czy przelozony przelozonego nie jest GWIAZDKĄ
					//wtedy pomijany jest krok do autoryzacji
					boolean przelozonyMaPrzelozonego = true;
					// Several superiors arrive as one ';'-separated string. The no-superior check
					// runs only for a single login, so with several superiors the amount limit
					// alone decides.
					if(przelozeni.indexOf(";") == -1){
						//sprawdzamy tylko wtedy gdy jest 1 przelozony
						log.debug("Sprwadzamy czy przelozony przelozonego jest GWIAZDKĄ");
						List<String> higherPositionSymbol2 = getHigherPositionSymbol(przelozeni, spolka);
						
						if (higherPositionSymbol2.indexOf("GWIAZDKA") > -1) {
							//Przelozony nie ma przelozonego
							log.debug("Przelozony nie ma przelozonego (GWIAZDKA)");
							przelozonyMaPrzelozonego = false;
							loginDoUsnieciaZGrupyAkceptujacych = przelozeni;
						}
					}
					else{
						log.debug("Jest wiecej przelozonych, pomijam sprawdzenie czy sa gwiazdkami");
					}
					// When the single superior has no superior, authorization stays skipped
					// whatever the amount.
					if(przelozonyMaPrzelozonego){
						log.debug("Sprawdzamy kwotowy zawarte w parametrze \"Limity kwotowe wniosków\" -> \"Limit przełożonego\"");
			
						String wydatkiwWPln = contextMap.get("sumawydpln").toString();
						// sumawydpln must parse as a double. A non-numeric value throws and ends
						// the run in the catch block.
						double dWydatkiWPln = Double.valueOf(wydatkiwWPln);
		
						//Pobranie danych z Wirtualnej Tabeli		
						ArrayList<Record> records = VRecord.getRecordsWhere("tab_limit_wniosek", "kol_spolka", spolka);
		
						if(records.size() > 0){			
							double limitPrzelozonego = Double.valueOf(records.get(0).getValue("kol_limit_przel").toString());
		
							if(dWydatkiWPln > limitPrzelozonego){
								log.debug("Wartosc wydatkow > limitow dla przełożonego. " + dWydatkiWPln + ">" + limitPrzelozonego);
								pomijamyAutoryzacje = false;
							}
						}
						else{
							log.debug("Brak wynikow dla: idTabeli = tab_limit_wniosek, Warunek = kol_spolka= " + spolka);
						}	
					}
					if(pomijamyAutoryzacje){
						log.debug("Pomijamy krok autoryzacji");
						contextMap.put("pomijamy6", "tak");
					}
					else{
						log.debug("Nie pomijamy kroku autoryzacji");
						contextMap.put("pomijamy6", "nie");
						
						//pobranie autoryzujacego czyli przelozonego przelozonych
						String [] przelozeniTab = przelozeni.split(";");
						String autoryzujacy = "";
						
						for(int i=0; i < przelozeniTab.length; i++){
							if(autoryzujacy.equals("")){
								autoryzujacy = PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(przelozeniTab[i], spolka);
							}
							else{
								autoryzujacy += ";" + PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(przelozeniTab[i], spolka);
							}
						}
						
						if(autoryzujacy.equals("")){
							//nie znaleziono przelozonych - forwardujemy do adminow procesu
							log.debug("Brak zdefiniowanego przelozonego przlozonego. Przesylamy do administratorow");
							autoryzujacy = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);
							String tresc = "Brak zdefiniowanego przelozonego dla " + przelozeni;
							
							DBManagement dbm = new DBManagement();
							Date dDate = new Date();
							Long lTime = dDate.getTime();
							CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", tresc, lTime);
							dbm.addComments(ctComment);
						}
						
						log.debug("Autoryzujacy: " + autoryzujacy);
						contextMap.put("autoryzujacy", autoryzujacy);
					}
				}
				
				//Kwota do limitu wnioskujacego
				log.debug("Sprawdzamy kwotowy zawarte w parametrze \"Limity kwotowe wniosków\" -> \"Limit członka zarządu\"");
				
				// The same limits row is read again for the board member limit, kol_limit_cz.
				// Acceptance is kept only when the amount is strictly above it.
				ArrayList<Record> record2 = VRecord.getRecordsWhere("tab_limit_wniosek", "kol_spolka", spolka);
				
				String wydatkiwWPln = contextMap.get("sumawydpln").toString();
				double dWydatkiWPln = Double.valueOf(wydatkiwWPln);
				
				//Kwota do limitu wnioskujacego
				if(record2.size() > 0){
					double limitCzlonka = Double.valueOf(record2.get(0).getValue("kol_limit_cz").toString());
					
					if(dWydatkiWPln > limitCzlonka){
						log.debug("Wartosc wydatkow > limitow dla czlonkow zarzadu. " + dWydatkiWPln + ">" + limitCzlonka);
						pomijamyAkceptacje = false;
					}
				}
				else{
					log.debug("Brak wynikow dla: idTabeli = tab_limit_wniosek, Warunek = kol_spolka= " + spolka);
				}
				
				// If the amounts alone let acceptance be skipped, each trip row whose id contains
				// "DEL" is still checked. A destination other than "Polska", or travel by
				// "samolot", keeps acceptance; both are compared ignoring case. The country and
				// transport lists are matched to t1idwniosk by position, so they need at least as
				// many entries.
				if(pomijamyAkceptacje){
					String [] krajDocelowy = contextMap.get("t1kraj").toString().split(";");
					String [] srodekLokomocji = contextMap.get("t1srlok").toString().split(";");
					String [] idWniosku = contextMap.get("t1idwniosk").toString().split(";");
					
					for(int i=0; i<idWniosku.length; i++){
						if(idWniosku[i].indexOf("DEL")>-1){
							if(krajDocelowy[i].compareToIgnoreCase("Polska")!=0){
								log.debug("Kraj docelowy = " + krajDocelowy[i]);
								pomijamyAkceptacje = false;
							}
							if(pomijamyAkceptacje && srodekLokomocji[i].compareToIgnoreCase("samolot")==0){
								log.debug("Srodek lokomocji = " + srodekLokomocji[i]);
								pomijamyAkceptacje = false;
							}
						}
					}
				}
				
				if(pomijamyAkceptacje){
					log.debug("Pomijamy krok akceptacji");
					contextMap.put("pomijamy8", "tak");					
				}
				else{
					log.debug("Nie pomijamy kroku akceptacji");
					contextMap.put("pomijamy8", "nie");
					
					/*
					 * Pobranie czlonków zarządu z danej spolki z card tab. czlonkowie zarządu
					 */					
					
					log.debug("Pobranie akceptującego z wirtualnej tabeli. Spolka: " + spolka);
					String akceptujacy = "";					
					
					// Acceptors are the kol_login values of all board member rows for the company,
					// joined with ';'. With no row, the process administrators take their place.
					ArrayList<Record> records2 = VRecord.getRecordsWhere("tab_czlon_zarz", "kol_spolka", spolka);
									
					if (records2.size()>0){
						for (int i=0; i<records2.size(); i++){
											
							akceptujacy += records2.get(i).getValue("kol_login").toString();
							if (i<records2.size()-1){
								akceptujacy += ";";
							}
						}					
					}else{						
						log.debug("Brak wynikow dla: idTabeli = tab_czlon_zarz, Warunek = kol_spolka= " + spolka);
						log.debug("Przesylamy do administratorow");
						akceptujacy = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);						
					}						
					
					// Every exact match of the stored login is removed by rebuilding the list with
					// a trailing ';' and then cutting it. For example, "a;b;c" without "b" becomes
					// "a;c;" and then "a;c". Removing the only acceptor leaves an empty string.
					if(loginDoUsnieciaZGrupyAkceptujacych.compareTo("")!=0){						
						log.debug("Usuwamy uzytkownika " + loginDoUsnieciaZGrupyAkceptujacych + " z grupy akceptujacych");
						String [] akceptujacyTab = akceptujacy.split(";");
						akceptujacy = "";
						for(int i=0; i<akceptujacyTab.length; i++){
							if(akceptujacyTab[i].compareTo(loginDoUsnieciaZGrupyAkceptujacych)!=0){
								akceptujacy += akceptujacyTab[i] + ";";
							}
						}
						if(akceptujacy.length() > 0){
							akceptujacy = akceptujacy.substring(0, akceptujacy.length()-1);
						}
					}
					
					log.debug("Akceptujacy: " + akceptujacy);
					contextMap.put("akceptujacy",akceptujacy);					
				}
				
				// Both keys were set earlier in this run. If the authorizer is one of the
				// acceptors, acceptance goes to the authorizer alone and
				// authorization is skipped.
				if(!pomijamyAkceptacje && !pomijamyAutoryzacje){
					log.debug("Sprawdzamy czy autoryzujacy jest rowniez akceptujacym");
					String akceptujacy = contextMap.get("akceptujacy").toString();
					String autoryzujacy = contextMap.get("autoryzujacy").toString();

					// Wrapping both sides in ';' matches whole logins only. Acceptors "ab;cd" with
					// authorizer "cd" give ";ab;cd;", which contains ";cd;", while authorizer "b"
					// does not match.
					if((";" + akceptujacy + ";").indexOf(";" + autoryzujacy + ";") > -1){
						log.debug("Pomijamy krok autoryzacji poniewaz autoryzujacy jest rowniez akcetpujacym");
						log.debug("Akceptujacy: " + autoryzujacy);
						contextMap.put("akceptujacy", autoryzujacy);
						contextMap.put("pomijamy6", "tak");		
					}
				}						
			
			// This block is still inside the null check on contextMap. Accountants are the holders
			// of the rDelKsiegowosc role for the company, and listaKsiegowych is overwritten with
			// them only when that key already has a value.
			log.debug("Pobranie Ksiegowych z danej spolki");
			
			String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("rDelKsiegowosc", contextMap.get("spolka").toString(), sProcessId);					
			contextMap.put("ksiegowy", ksiegowy);
			
			Object listaKsiegowych = contextMap.get("listaKsiegowych");
			if(listaKsiegowych != null){
				contextMap.put("listaKsiegowych", ksiegowy);				
			}
			
			log.debug("Ksiegowi: " + ksiegowy);
			
			log.debug("Uaktualnienie listy podpietych dokumentow");
			
        	// DocIds is comma-separated, while bufDocId and t3docid are ';'-separated. bufDocId
        	// holds the documents added by the previous run, so they are taken out before the
        	// current selection is appended.
        	String docIds = contextMap.get("DocIds").toString();
        	String bufDocIds = contextMap.get("bufDocId").toString();
        	String newDocId = contextMap.get("t3docid").toString();
        	log.debug("Obecne docIds = " + docIds + ", nowe dokumenty faktur: " + newDocId + ", stare dokumenty faktur:" + bufDocIds);
        	
        	if(bufDocIds.compareTo("")!=0){
        		log.debug("Usuniecie faktur ktore byly wybrane wczesniej.");
        		String [] bufDocIdsTab = bufDocIds.split(";");
        		for(int i=0; i<bufDocIdsTab.length; i++){
        			// Wrapping in commas removes only whole ids. For example, DocIds "1,2,3" and
        			// bufDocId "2" give ",1,3,". The extra commas this leaves become empty entries
        			// that the loop below drops.
        			docIds = ("," + docIds + ",").replace("," + bufDocIdsTab[i] + ",", ",");
        		}
        		log.debug("DocIds po usunieciu starych faktur: " + docIds);
        	}      	
        	
        	String[] docIdsTab = docIds.split(",");
        	String[] newDocIdTab = newDocId.split(";");
        	
        	docIds = "";
        	for(int i=0; i<docIdsTab.length; i++){
        		if(docIdsTab[i].compareTo("")!=0){
        			docIds += docIdsTab[i] + ",";
        		}  		
        	}        	
        	
        	// New ids are appended joined with ','. For example, kept "1,3," plus t3docid "5;6"
        	// gives "1,3,5,6". An empty entry, as in "5;;6", yields ",," and the replace below
        	// collapses it.
        	for(int i=0; i<newDocIdTab.length; i++){
        		docIds += (newDocIdTab[i]);
        		if(i < newDocIdTab.length-1){
        			docIds += ",";
        		}
        	}
        	
        	docIds = docIds.replace(",,", ",");
        			
    		log.debug("Ostateczna wartosc DocIds: " + docIds);
        	
        	// Remembering this selection in bufDocId lets the next run remove it again before
        	// adding its own.
        	bufDocIds = newDocId;
        	
        	contextMap.put("bufDocId", bufDocIds);
    		contextMap.put("DocIds", docIds);
    		
    		//Zapisanie zmian
			P00031Util.setProcessContextMap(st, processId.the_value.toString(), contextMap);
			P00031Util.setActivityContextMap(st, processId.the_value.toString(), activityId.the_value.toString(), contextMap);
			
			}
			else{
				log.error("ProcessContext = null");
			}
			
		} catch (Exception e) {
			// Any exception lands here, including a missing context key (null toString) or an
			// unparsable number. akcja becomes "blad", an admin comment with the message is added,
			// and the context is not saved.
			akcja.the_value = "blad";
			
			DBManagement dbm = new DBManagement();
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", "Wystąpił błąd podczas pobierania ścieżki akceptacji: " + e.getMessage(), lTime);
			dbm.addComments(ctComment);
			
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the symbols of the higher positions of every position the given login holds,
	 * skipping positions that have none. No positions, or a lookup that throws (the error is only
	 * logged), give an empty or partial list, never null. The method adds no symbol of its own;
	 * callers search the result for "GWIAZDKA".
	 */
	public static List<String> getHigherPositionSymbol(String userId, String spolka){
		log.trace("************************* getHigherPositionSymbol() ********************");
		//sprawdzamy czy przelozony wnioskującego ma przelozonego
		List<String> higherPositionSymbol = new ArrayList<String>();
		try {
			//znajdujemy stanowiska w ktorych pracuje uzytkownik (jego konto)
			PositionFinder positionFinder = FinderFactory.getPositionFinder();
			List<Position> positions = positionFinder.findByUserName(userId, new String[]{"higherPosition"});
			
			//znajdujemy wszystkie symbole "przelozonych" (stanowisk) powyzszej rangi
			//jesli nie ma zadnego przelozonego, to pobiera "GWIAZDKA" jako symbol stanowiska
			for (int i = 0; i < positions.size(); i++) {
				Position currentPosition = positions.get(i);
				Position higherPosition = currentPosition.getHigherPosition();
				if (higherPosition != null) {
					String positionSymbol = higherPosition.getSymbol();
					log.debug("positionSymbol: " + positionSymbol);
					higherPositionSymbol.add(positionSymbol);
				}
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return higherPositionSymbol;
	}
}
