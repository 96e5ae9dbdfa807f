/*
 * Decides who must accept an invoice at each of up to four acceptance steps, and moves a workflow
 * process between description, acceptance and accounting. execute reads the process context, acts
 * on its akcja value (start acceptance, accept, step back), writes the new step, assignment,
 * status and akcja into the same map, and saves that map to the activity and the process. On
 * start, podsumowanieTabeliDekretacji sums the cost split per SBU-CPK pair and builds the lists
 * osoby_akceptujace_1 to _4 from cost-type settings, position limits and superior chains. The
 * accept and step-back branches then only read those lists. When acceptance ends, posting data and
 * a default 23% VAT are filled in.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0056.DeltaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Holds only static members and keeps no state between calls; everything a call needs comes in
 * through the process context map.
 */
public class P0056ChechRequiredAcceptance {
    public static Logger log = Logger.getLogger(P0056ChechRequiredAcceptance.class);

    /**
     * Parametry wejsciowe:<br>
     * (String) s_processid - ID procesu<br>
     * (String) s_activityid - ID czynnosci<br>
     * (String) transaction<br>
     */
    public static void execute(
            AppParameter s_processid,
            AppParameter s_activityid,
            AppParameter transaction)
            throws java.lang.ClassNotFoundException, java.lang.Exception {

        //-------------------------pobieranie parametrow:----------------------- 
        String sProcessId = (String) s_processid.the_value;
        String sActivityId = (String) s_activityid.the_value;
        ProcessService ps = ServiceFactory.getProcessService();
        ActivityService as = ServiceFactory.getActivityService();
        
        log.debug("P0056ChechRequiredAcceptance - processid: " + sProcessId
                + ", activityid: " + sActivityId);
        // Any exception raised below, including one built from an external call's result, is
        // stored as a process comment and rethrown, so the context is not saved for that run.
        try { //block try-catch rejestrujący błędy

            
            // This map is changed in place by this method and its helpers, and is only saved at
            // the end, after the branch for akcja has run.
            Map<String, Object> processContext = ps.getProcessContext(sProcessId);

            String osoba_merytoryczna_login = (String)processContext.get("osoba_merytoryczna_login");
            // The display name is recomputed from the login on every run.
            processContext.put("osoba_merytoryczna",Tools.GetRealUserName(osoba_merytoryczna_login));
            String akcja = (String)processContext.get("akcja");
            String aktualny_krok_akceptacji = (String)processContext.get("aktualny_krok_akceptacji");
            // An empty or zero step counts as step 1; a null value here throws and ends in the
            // catch below. Example: '' becomes '1', while '3' stays '3'.
            if(aktualny_krok_akceptacji.compareTo("") == 0 || aktualny_krok_akceptacji.compareTo("0") == 0){
                aktualny_krok_akceptacji = "1";
            }
            
            
            //domyslnie nie ma nikogo kto zaakceptował fakturę
            processContext.put("who_accepted", "");
            processContext.put("all_acceptations_made", "NIE");
            
            
            // Only this branch rebuilds the four acceptor lists; the accept and step-back branches
            // read lists stored by an earlier run, so this branch must have run first.
            if (akcja.compareTo("do_akceptacji") == 0) {
                //ustalenie assignment dla procesu akceptacji

                podsumowanieTabeliDekretacji(processContext);
                // The result can be empty when no SBU-CPK pair needs step 1; unlike the accept
                // branch, this branch still stores that empty assignment.
                String loginy_akceptujacych = pobierzAkceptujacychDlaKroku(aktualny_krok_akceptacji, processContext);

                log.debug("Ustalono assignment dla kroku akceptacji " + aktualny_krok_akceptacji + ": " + loginy_akceptujacych);
                processContext.put("assignment", loginy_akceptujacych);
                processContext.put("aktualny_krok_akceptacji", aktualny_krok_akceptacji);
                processContext.put("status_faktury", "Akceptacja faktury");
                akcja = "kolejna_akceptacja";

            } else if (akcja.compareTo("akceptuj") == 0) {

                // A non-numeric step throws NumberFormatException, which the catch records and
                // rethrows.
                int nastepny_krok = Integer.valueOf(aktualny_krok_akceptacji) + 1;
                aktualny_krok_akceptacji = String.valueOf(nastepny_krok);

                processContext.put("aktualny_krok_akceptacji", aktualny_krok_akceptacji);

                // Steps run from 1 to 4, so moving past step 4 means every step is done. Example:
                // accepting at step 4 gives 5, and the invoice goes to accounting without any list
                // being read.
                if (nastepny_krok == 5) {
                    log.debug("Osiągnięta maksymalna liczba akceptacji, przekazanie do księgowości");
                    processContext.put("status_faktury", "Weryfikacja księgowa");
                    akcja = "ksiegowanie";
                } else {
                    String loginy_akceptujacych = pobierzAkceptujacychDlaKroku(aktualny_krok_akceptacji, processContext);
                    // An empty list for the next step ends acceptance at once; the lists for later
                    // steps are not read.
                    if (loginy_akceptujacych.compareTo("") == 0) {
                        log.debug("Dokonano wszystkie wymagane akceptacje i krok " + aktualny_krok_akceptacji + " nie jest wymagany. Przekazanie faktury do księgowości.");
                        processContext.put("status_faktury", "Weryfikacja księgowa");
                        akcja = "ksiegowanie";
                    } else {
                        log.debug("Ustalono assignment dla kroku akceptacji " + aktualny_krok_akceptacji + ": " + loginy_akceptujacych);
                        processContext.put("assignment", loginy_akceptujacych);
                        processContext.put("status_faktury", "Akceptacja faktury");
                        akcja = "kolejna_akceptacja";
                    }

                }

            } else if (akcja.compareTo("cofnij")==0 || akcja.compareTo("cofnij_z_ksiegowania")==0 || akcja.compareTo("cofnij_do_osoby_merytorycznej")==0) {
                //znalezienie poprzednie osoby akceptującej i cofnięcie do niej fakturę lub
                //cofnięcie do opisu merytorycznego

                int nastepny_krok = Integer.valueOf(aktualny_krok_akceptacji) - 1;
                // A step back normally moves one step down, but a return to the describing person
                // always goes to 0. Example: cofnij at step 3 gives step 2 and its acceptors;
                // cofnij at step 1 gives 0.
                if(akcja.compareTo("cofnij_do_osoby_merytorycznej")==0){
                    nastepny_krok = 0;
                }
                
                aktualny_krok_akceptacji = String.valueOf(nastepny_krok);
                processContext.put("aktualny_krok_akceptacji", aktualny_krok_akceptacji);

                // Step 0 sends the invoice back for description, so the record of who accepted is
                // cleared and the next start begins again at step 1.
                if (nastepny_krok == 0) {
                    log.debug("Cofnięcie do opisu merytorycznego.");
                    processContext.put("osoby_ktore_zaakceptowaly_fakture","");
                    processContext.put("osoby_ktore_zaakceptowaly_fakture_loginy","");
                    processContext.put("status_faktury","Opis merytoryczny faktury");
                    akcja = "opis_merytoryczny";
                } else {
                    // There is no empty check here; an empty list for an earlier step is stored as
                    // an empty assignment.
                    String loginy_akceptujacych = pobierzAkceptujacychDlaKroku(aktualny_krok_akceptacji, processContext);
                    log.debug("Ustalono assignment dla kroku akceptacji " + aktualny_krok_akceptacji + ": " + loginy_akceptujacych);
                    processContext.put("assignment", loginy_akceptujacych);
                    processContext.put("aktualny_krok_akceptacji", aktualny_krok_akceptacji);
                    processContext.put("status_faktury", "Akceptacja faktury");
                    akcja = "kolejna_akceptacja";
                }
            }

            // An akcja that matches none of the branches above is written back unchanged, and the
            // context is still saved.
            processContext.put("akcja", akcja);

            //przygotowanie danych do księgowania
            if (akcja.compareTo("ksiegowanie") == 0) {
                String id_dokumentu = (String)processContext.get("id_dokumentu");
                // Expected to hold comma-separated logins that may carry a prefix ending in '/'; a
                // null value throws on the split.
                String osoby_akceptujace = (String)processContext.get("osoby_ktore_zaakceptowaly_fakture_loginy");
                //pierwsza z osób akceptujących, bez części przed "/"
                String osoba = osoby_akceptujace.split(",")[0].toUpperCase();
                // Keeps the text after the first '/', or the whole login when there is no '/',
                // because indexOf then gives -1 and the substring starts at 0. Example:
                // 'dom/jkowal,anowak' gives 'DOM/JKOWAL' and then 'JKOWAL'.
                osoba = osoba.substring(osoba.indexOf("/")+1);
                
                String id_typu_kosztu = (String)processContext.get("id_typu_kosztu");
                
                // Only cost types 9 and 10 are reported to the external system. A non-null result
                // is its error text and becomes the exception message, so nothing below runs and
                // the context is not saved.
                if (id_typu_kosztu.compareTo("9") == 0 || id_typu_kosztu.compareTo("10") == 0) {
                    
                    String result = DeltaSystemIntegration.markInvoiceAsAccepted(id_dokumentu, osoba);
                    if(result != null){
                        throw new Exception(result);
                    }
                }
                
                processContext.put("data_ksiegowania", processContext.get("data_wystawienia_faktury"));
                
                String kod_stawki_vat = (String)processContext.get("kod_stawki_vat");
                // VAT fields are filled only when no VAT code is set, and then always at 23%; when
                // a code is present, all amount fields stay as they are.
                if(kod_stawki_vat.compareTo("") == 0){
                    //obslużone przypadku 23%
                    Double kwota_netto_w_pln = (Double)processContext.get("kwota_netto_w_pln");
                    // Amounts are kept as whole numbers (grosze, then grosze times 100) to limit
                    // double rounding. Example: a net amount of 100.00 gives 10000, gross 1230000
                    // and VAT 230000, which become 123.0 and 23.0. A net amount of 10.01 gives
                    // 1001, 123123 and 23023, which become 12.31 gross and 2.3 VAT.
                    Long lKwotaNetto=Math.round(kwota_netto_w_pln*100);
                    Long lKwotaBrutto=lKwotaNetto*123;
                    Long lVat=lKwotaBrutto-(lKwotaNetto*100);
                    Double dKwotaBrutto=Math.round(lKwotaBrutto/100.0)/100.0;
                    Double dVat=Math.round(lVat/100.0)/100.0;

                    // Values are stored as Java double text, so 2.3 is written as '2.3' with no
                    // trailing zero.
                    processContext.put("kwota_netto", String.valueOf(kwota_netto_w_pln));
                    processContext.put("kod_stawki_vat","23");
                    processContext.put("procent_vat","23");
                    processContext.put("kwota_vat",String.valueOf(dVat));
                    processContext.put("kwota_brutto",String.valueOf(dKwotaBrutto));
                    
                }
            }

            
            // The same map goes to the activity first and then to the process, so both hold the
            // new step, assignment and status.
            as.setActivityContext(sProcessId, sActivityId, processContext);
            ps.setProcessContext(sProcessId, processContext);

            log.trace(
                    "P0056ChechRequiredAcceptance finished - processid: "
                    + sProcessId + ", activityid: " + sActivityId);

        } catch (Exception e) {
            // Rejestruj błąd (Wypisz komunikat w dzienniku) //
            Date dDate = new Date();
            // The comment holds the exception message, 'admin' as author and the current time in
            // milliseconds.
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(sProcessId,
                    sActivityId,
                    "admin",
                    e.getMessage(),
                    lTime);
            CommentDAO.addComment(ctComment);
            throw (e);
        }

    }
    
    /**
     * Maps a comma-separated list of logins to display names, joined by commas in the same order;
     * split drops trailing empty entries.
     */
    private static String pobierzDaneNaPodstawieLoginow(String loginy_akceptujacych){
        String[] loginy = loginy_akceptujacych.split(",");
        String dane = "";
        for(int i=0;i<loginy.length;i++){
            String nazwisko = Tools.GetRealUserName(loginy[i]);
            if(i==0){
                dane = nazwisko;
            }
            else{
                dane = dane.concat(",").concat(nazwisko);
            }
        }
        return dane;
    }
    
    /**
     * Returns the stored acceptor list for one step with its empty slots removed and ';' as
     * separator; order and duplicates are kept. Example: 'jkowal;;anowak;' gives 'jkowal;anowak',
     * and ';;' gives an empty string, which the accept branch treats as the end of acceptance.
     */
    private static String pobierzAkceptujacychDlaKroku(String aktualny_krok_akceptacji, Map<String, Object> processContext){
        String answer = "";
        // The key osoby_akceptujace_<step> must hold a String. The -1 limit keeps empty slots,
        // which stand for SBU-CPK pairs that have no acceptor at this step, and the loop skips
        // them.
        String[] akceptujacy = ((String) processContext.get("osoby_akceptujace_"+aktualny_krok_akceptacji)).split(";",-1);
        for(String jeden_akceptujacy : akceptujacy){
            if(jeden_akceptujacy.compareTo("")!=0){
                if(answer.compareTo("")==0){
                    answer = jeden_akceptujacy;
                }
                else{
                    answer = answer+";"+jeden_akceptujacy;
                }
            }
        }
        return answer;
    }
    
    /**
     * Climbs the superior chain from the given login and returns the first superior whose position
     * has a non-zero limit. Superiors whose limit is 0.0 are skipped, and the loop continues from
     * each skipped superior. When the chain runs out, the empty string is returned. The loop ends
     * only in these two ways.
     */
    private static String pobierzPrzelozonegoDlaUzytkownika(String login){
        String answer = "";
        String przelozony = "";
        
        while(true){ //aż nie będzie miał limitu
        
            przelozony = P0056Tools.getUserSuperior(login);

            //jeśli przełożony nie istnieje StOP
            if(przelozony.compareTo("") == 0){
                // Both callers in this class store this empty answer as the stage login, which
                // then raises the exception for an acceptor that could not be found.
                log.warn("Brak przełożonego dla użytkownika "+login+". Sprawdzanie nie może być kontynuowane.");
                return answer;
            }
            else{
                //sprawdzam czy przełożony ma określony limit
                String stanowisko = P0056Tools.getUserPositionName(przelozony);
                Double limit = pobierzLimitPoNazwieStanowiska(stanowisko);
                
                // Any non-zero limit counts here, negative values included; 0.0 is also what the
                // limit lookup returns for a position with no matching entry.
                if(limit.compareTo((double)0)!=0){ //jeśli ma limit, zwracamy przełożonego
                    
                    log.debug("Znaleziono przelożonego "+przelozony+", ze stanowiskiem "+stanowisko+" ma zdefiniowany limit "+limit);
                    answer = przelozony;
                    return answer;
                }
                else{
                    //jeśli nie ma zdefiniowanego limitu, poszukaj przełożonego przełożonego...
                    
                    log.debug("Przelożony "+przelozony+", ze stanowiskiem "+stanowisko+" nie ma zdefiniowanego limitu, zostanie pominięty");
                    
                    //ale aby przejść do kolejnego obrotu pętli, zapisujemy
                    //tymczasowo przełożonego jako login dla funkcji pobierającej
                    login = przelozony;
                }
            }
        }
    }
    
    /**
     * Finds the owner login of one SBU-CPK pair, matching the owner table on 'sbu-cpk'. Errors in
     * the table lookup itself propagate to the caller, while an error on a single record is logged
     * and that record is skipped.
     */
    private static String pobierzWlascicielaCpk(String sbu, String cpk) throws Exception{
        
        String wlasciciel_cpk = "";
        ArrayList < Record > alRec = VRecord.getRecordsWhere("tab_wlasciciele_cpk", "kol_cpk",sbu+"-"+cpk);

        for (int i = 0; i < alRec.size(); i++) {
            try {
                Record rec = alRec.get(i);
                String cpk_rekord = (String)rec.getValue("kol_cpk");
                String wlasciciel_rekord = (String)rec.getValue("kol_wlasciciel");
                
                if(wlasciciel_rekord != null){
                    // Logins are lowercased, except that a prefix up to and including the first
                    // '/' keeps its case. Example: 'DOM/JKowal' becomes 'DOM/jkowal', and 'JKowal'
                    // becomes 'jkowal'.
                    if(wlasciciel_rekord.indexOf('/') == -1){
                        wlasciciel_rekord = wlasciciel_rekord.toLowerCase();
                    }
                    else{
                        wlasciciel_rekord = wlasciciel_rekord.substring(0, wlasciciel_rekord.indexOf('/')+1) + wlasciciel_rekord.substring(wlasciciel_rekord.indexOf('/')+1).toLowerCase();
                    }
                }
                

                // When several records match, the last one with both fields non-empty wins; when
                // none does, the empty string is returned.
                if (cpk_rekord != null
                        && cpk_rekord.compareTo("") != 0
                        && wlasciciel_rekord != null
                        && wlasciciel_rekord.compareTo("")!=0) {
                    wlasciciel_cpk = wlasciciel_rekord;
                }

            } catch (Exception e) {
                log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
                log.error(e.getMessage(), e);
            }
        }
        return wlasciciel_cpk;
        
    }
    
    /**
     * Returns the login of the user on the first position found with this name, or the empty
     * string when there is no such position, no user on it, or no user name.
     */
    private static String pobierzUzytkownikaPoNazwieStanowiska(String nazwa_stanowiska){
        String answer = "";
        
        PositionFinder pf = FinderFactory.getPositionFinder();
        List<Position> positionsList = pf.findByName(nazwa_stanowiska, new String[]{"user"});
        if (positionsList == null || positionsList.size() == 0) {
            log.info("Brak stanowiska o nazwie: "+nazwa_stanowiska);
            return answer;
        }
        Position position = positionsList.get(0);
        if (position == null || position.getUser() == null) {
            log.info("Stanowisko "+nazwa_stanowiska+" nie jest przypięte do żadnego użytkownika.");
            return answer;
        }
        String user = position.getUser().getUserName();
        if (user == null) {
            return answer;
        }
        log.debug("Dla stanowiska "+nazwa_stanowiska+" znaleziono użytkownika o loginie "+user);
        answer = user;
        
        return answer;
    }
    
    
    /**
     * Reads the setting for one step (1 to 4) of a cost type. The caller treats this setting as
     * the CPK owner, the superior, or a position name. The last record with a non-empty value
     * wins, and an empty result means the step is not configured.
     */
    private static String ustalenieKtoAkceptujeKoszt(String krok, String id_typu_kosztu) {
        String answer = "";
        ArrayList < Record > alRec = VRecord.getRecordsWhere("tab_typy_kosztow", "kol_id_typu_kosztu", id_typu_kosztu);

        for (int i = 0; i < alRec.size(); i++) {
            try {
                Record rec = alRec.get(i);
                String value = (String) rec.getValue("kol_akceptujacy_"+krok);
                if (value != null && value.compareTo("") != 0) {
                    answer = value;
                }

            } catch (Exception e) {
                log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
                log.error(e.getMessage(), e);
            }
        }
        return answer;
    }
    
    /**
     * Builds the acceptor lists for the whole invoice. It first sums the net split per SBU-CPK
     * pair. For each pair it then walks up to four stages, taking each stage's acceptor from the
     * cost-type setting: the CPK owner, a superior chosen by limits, or the holder of a named
     * position. It then sorts the pairs and turns each stage into a ';' list with one slot per
     * pair.
     */
    private static void podsumowanieTabeliDekretacji(Map<String, Object> processContext) throws Exception {

        // The three lists are parallel. The CPK count drives the loop, so the SBU and amount lists
        // need at least as many entries, or indexing fails.
        String[] numeryCpk = ((String) processContext.get("cpk")).split(";",-1);
        String[] numerySbu = ((String) processContext.get("sbu")).split(";",-1);
        String[] wartosci = ((String) processContext.get("kwota_czastkowa_netto")).split(";",-1);
        Map<String, Long> mapOfSums = new HashMap<String, Long>();
        String id_typu_kosztu = (String) processContext.get("id_typu_kosztu");

        for (int i = 0; i < numeryCpk.length; i++) {

            // Amounts are summed per 'sbu-cpk' in grosze, and an empty amount counts as 0.
            // Example: cpk '100;100;200', sbu '1;1;1' and amounts '10.5;;2' give 1-100 = 1050 and
            // 1-200 = 200.
            if (mapOfSums.containsKey(numerySbu[i]+"-"+numeryCpk[i])) {

               Long lCurrentSum = mapOfSums.get(numerySbu[i]+"-"+numeryCpk[i]);
               Double valueToAdd = (double)0;
               if(wartosci[i].compareTo("")!=0){
                   valueToAdd = Double.valueOf(wartosci[i]);
               }
               Long lValueToAdd = Math.round(valueToAdd*100);
               mapOfSums.put(numerySbu[i]+"-"+numeryCpk[i], lCurrentSum + lValueToAdd);
            } 
            else {
                Double valueToAdd = (double)0;
                if(wartosci[i].compareTo("")!=0){
                    valueToAdd = Double.valueOf(wartosci[i]);
                }
                Long lValueToAdd = Math.round(valueToAdd*100);
                mapOfSums.put(numerySbu[i]+"-"+numeryCpk[i], lValueToAdd);
            }
        }
        // HashMap order is arbitrary. Each pair's result is stored by its key and the output is
        // rebuilt in sorted order below, so the visiting order does not change the result.
        Iterator iter = mapOfSums.keySet().iterator();

        //ustalenie ogólnej konfiguracji dla typu kosztu
        ArrayList<String> kto_akceptuje = new ArrayList<String>();
        // The settings are loaded once for steps 1 to 4 and shared by every pair; index 0 holds
        // step 1.
        for (int i = 1; i < 5; i++) {
            kto_akceptuje.add(ustalenieKtoAkceptujeKoszt(String.valueOf(i), id_typu_kosztu));
        }

        String osoba_merytoryczna = (String)processContext.get("osoba_merytoryczna_login");

        //przejście po SBU i CPK i ustalenie konkretnych akceptujących
        HashMap<String,HashMap<String,String>> lista_akceptujacych = new HashMap<String, HashMap<String, String>>();

        // Stays true unless some pair has a CPK-owner stage that is not skipped. For cost type 9,
        // a true value shifts every list down one step at the end.
        boolean koniecznePominieciePierwszegoEtapu = true;

        //wartość bezwzględna kwoty całkowitej
        Double dTotalValue = (Double)processContext.get("kwota_netto_w_pln");
        // The whole-invoice net total is taken as an absolute value, so a negative total is
        // compared with limits by its size.
        Double dTotalValueAbsolute = dTotalValue;
        if(dTotalValueAbsolute.compareTo((double)0)<0){
            dTotalValueAbsolute = (-1.0)*dTotalValueAbsolute;
        }
        while (iter.hasNext()) {

            String sbu_cpk = (String) iter.next();
            String[] tempArray = sbu_cpk.split("-",-1);
            String sbu = tempArray[0];
            // The key is split on '-', so SBU and CPK values must not contain '-' themselves;
            // element 0 is the SBU and element 1 is the CPK.
            String cpk = tempArray[1];
            Long lValue = mapOfSums.get(sbu_cpk);
            Double dValue = (double)lValue / 100;
            
            //wartość bezwzględna kwoty dla SBU-CPK
            Double dValueAbsolute = dValue;
            if(dValueAbsolute.compareTo((double)0)<0){
                dValueAbsolute = (-1.0)*dValueAbsolute;
            }
            
            HashMap<String,String> akceptujacy_jeden_cpk = new HashMap<String, String>();
            
            //etap akceptacji
            for(int i=0;i<4;i++){
                // Stage i stores its acceptor under etap_(i+1) and reads the previous stage's
                // acceptor under etap_i.
                String kto_akceptuje_etap = kto_akceptuje.get(i);
                
                //nie zdefiniowano kto akceptuje dalej
                if(kto_akceptuje_etap.compareTo("") == 0){
                    // Later stages are left unset for this pair, and they become empty slots in
                    // the summary.
                    break;
                }
                
                log.debug("Konfiguracja akceptacji dla kroku "+(i+1)+" to: "+kto_akceptuje_etap);
                
                String login_akceptujacego = "";
                
                //jeśli właściciel CPK
                if(kto_akceptuje_etap.compareTo("Właściciel CPK") == 0){
                    // For cost type 10, pair 5000-500 takes its owner from CPK 501 of the same
                    // SBU.
                    if(id_typu_kosztu.compareTo("10") == 0 && cpk.compareTo("500") == 0 && sbu.compareTo("5000") ==0){
                        login_akceptujacego = pobierzWlascicielaCpk(sbu, "501");
                    }
                    else{
                        login_akceptujacego = pobierzWlascicielaCpk(sbu, cpk);
                    }
                    
                    // 'BRAK' marks the owner stage as skipped for CPK 501 of cost type 9. It
                    // passes the empty-login check below and is then stored as empty.
                    if(cpk.compareTo("501") == 0 && id_typu_kosztu.compareTo("9") == 0){
                        //etap właściciela CPK jest pomijany
                        login_akceptujacego = "BRAK";
                    }
                    else{
                        koniecznePominieciePierwszegoEtapu = false;
                    }
                    
                }
                else if(kto_akceptuje_etap.compareTo("Przełożony") == 0){
                    
                    
                    String podwladny = "";

                    // The first superior stage starts from the describing person. Later stages
                    // start from the previous stage's acceptor, which is always present because
                    // every completed stage stores a value.
                    if(i == 0){
                        podwladny = osoba_merytoryczna;

                    }
                    else{
                        podwladny = akceptujacy_jeden_cpk.get("etap_"+i);
                    }

                    if(podwladny.compareTo("") == 0){
                        //brak akceptującego z poprzedniego etapu - kolejny poziom akceptacji nie jest potrzebny

                        break;
                    }

                    //ustalenie limitu dla podwładnego
                    String stanowisko_podwladnego = P0056Tools.getUserPositionName(podwladny);
                    // This path compares the subordinate's limit with this pair's amount, not with
                    // the invoice total. At stage 1 the limit is forced to -1, so a superior is
                    // always sought. Example: a limit of 5000.0 stops at a pair amount of 4000.0,
                    // but a pair amount of 6000.0 asks for the superior.
                    Double limit = pobierzLimitPoNazwieStanowiska(stanowisko_podwladnego);

                    if(i == 0){
                        //osoba merytoryczna nie ma limitu akceptacji
                        limit = -1.0;
                    }

                    //jesli ma limit
                    
                    if(limit.compareTo(dValueAbsolute) >= 0){
                        log.debug("Kwota akceptacji ("+dValueAbsolute+") mieści się w limicie akceptacji ("+limit+"), kolejny krok akceptacji nie jest wymagany.");
                        //przerywanie petli przy limicie z definicji
                        break;
                    }
                    else{
                        log.debug("Kwota akceptacji ("+dValueAbsolute+") przekracza limicie akceptacji ("+limit+"), konieczny kolejny krok akceptacji.");
                        //kolejny krok - dodanie przełozonego do listy
                        login_akceptujacego = pobierzPrzelozonegoDlaUzytkownika(podwladny);
                    }


                }
                else{
                    
                    String podwladny = "";

                    // The first stage starts from the describing person. For CPK 501 of cost type
                    // 9, a stage that follows an empty one is filled straight from the named
                    // position; in all other cases the previous acceptor is the subordinate.
                    if(i == 0){
                        podwladny = osoba_merytoryczna;
                        
                    }                    
                    else if(StringUtils.isEmpty(akceptujacy_jeden_cpk.get("etap_"+i)) &&
                            cpk.compareTo("501") == 0 && id_typu_kosztu.compareTo("9") == 0){
                        
                        //brak akceptującego z poprzedniego etapu, poszukajmy po nazwie stanowiska
                        login_akceptujacego = pobierzUzytkownikaPoNazwieStanowiska(kto_akceptuje_etap);
                    }
                    else{
                        podwladny = akceptujacy_jeden_cpk.get("etap_"+i);
                    }
                    
                    // Skipped when the direct position lookup found someone. If that lookup found
                    // no one, the subordinate is still empty and this pair's stages end.
                    if(StringUtils.isEmpty(login_akceptujacego)){
                        
                        if(podwladny.compareTo("") == 0){
                            //brak akceptującego z poprzedniego etapu - kolejny poziom akceptacji nie jest potrzebny

                            break;
                        }

                        //ustalenie limitu dla podwładnego
                        String stanowisko_podwladnego = P0056Tools.getUserPositionName(podwladny);
                        // This path compares with the whole invoice total, not the pair's amount.
                        // Stage 1 forces the limit to -1, and for cost type 9 stage 2 uses 0.0,
                        // which stops only on a zero total. Example: a limit of 10000.0 stops at a
                        // total of 8000.0, while a total of 12000.0 takes the holder of the named
                        // position.
                        Double limit = pobierzLimitPoNazwieStanowiska(stanowisko_podwladnego);

                        if(i == 0){
                            //osoba merytoryczna nie ma limitu akceptacji
                            limit = -1.0;
                        }

                        if(i == 1 && id_typu_kosztu.compareTo("9") == 0){
                            //dla typu kosztu 9 na drugim etapie limit wynosi 0
                            limit = 0.0;
                        }

                        //jesli ma limit
                        if(limit.compareTo(dTotalValueAbsolute) >= 0){
                            log.debug("Kwota akceptacji ("+dTotalValueAbsolute+") mieści się w limicie akceptacji ("+limit+"), kolejny krok akceptacji nie jest wymagany.");
                            //przerywanie petli przy limicie z definicji
                            break;
                        }
                        else{
                            log.debug("Kwota akceptacji ("+dTotalValueAbsolute+") przekracza limicie akceptacji ("+limit+"), konieczny kolejny krok akceptacji.");
                            //kolejny krok - akceptujący według nazwy stanowiska
                            login_akceptujacego = pobierzUzytkownikaPoNazwieStanowiska(kto_akceptuje_etap);
                        }
                    
                    }

                }
                
                // The describing person may not accept at stage 1, so that stage goes to their
                // first superior that has a limit.
                if (i == 0 && osoba_merytoryczna.compareTo(login_akceptujacego) == 0) {
                    log.debug("Znaleziony akceptujący był jednocześnie osobą opisującą. Szukamy przełożonego.");
                    login_akceptujacego = pobierzPrzelozonegoDlaUzytkownika(login_akceptujacego);
                }
                
                // A stage that needs an acceptor but finds none fails the whole summary, and the
                // exception reaches the catch in execute.
                if(login_akceptujacego.compareTo("") == 0){
                    throw new Exception("Nie udało się ustalić akceptującego na etapie "+(i+1)+" dla SBU-CPK "+sbu_cpk+" i typu kosztu o id "+id_typu_kosztu+".");
                }
                
                log.debug("Login akceptującego etap "+(i+1)+": "+login_akceptujacego);
                // The marker is checked only after the empty test, so a skipped stage does not
                // throw.
                if(login_akceptujacego.compareTo("BRAK") == 0){
                    login_akceptujacego = "";
                }

                akceptujacy_jeden_cpk.put("etap_"+(i+1), login_akceptujacego);
            }
            
            lista_akceptujacych.put(sbu_cpk,akceptujacy_jeden_cpk);
        }

        // posortowane klucze SBU-CPK
        SortedSet<String> keys = new TreeSet<String>(mapOfSums.keySet());

        // Keys are sorted as strings, so '1-200' comes before '2-100' and '10-1' comes before
        // '2-1'; every summary list uses this same order.
        log.debug("Podsumowanie posortowane");
        iter = keys.iterator();

        String podsumowanieCpk = "";
        String podsumowanieSbu = "";
        String podsumowanieWartosci = "";
        String podsumowanie_akceptacja_1 = "";
        String podsumowanie_akceptacja_2 = "";
        String podsumowanie_akceptacja_3 = "";
        String podsumowanie_akceptacja_4 = "";

        //złożenie podsumowania dla kolejnych SBU-CPK
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String[] tempArray = key.split("-",-1);
            String sbu = tempArray[0];
            String cpk = tempArray[1];

            Long lValue = mapOfSums.get(key);
            // Converts from grosze back to double text. Example: 1050 gives '10.5' and 200 gives
            // '2.0'.
            Double dValue = (double)lValue / 100;
            String value = String.valueOf(dValue);

            HashMap<String,String> akceptujacy = lista_akceptujacych.get(key);
            if(akceptujacy == null){
                throw new Exception("Nie udało się zdefiniować osób akceptujących dla CPK "+key);
            }
            String akcpetacja_1 = akceptujacy.get("etap_1");
            String akcpetacja_2 = akceptujacy.get("etap_2");
            String akcpetacja_3 = akceptujacy.get("etap_3");
            String akcpetacja_4 = akceptujacy.get("etap_4");

            // Stages this pair never reached are missing from its map and become empty slots,
            // which keeps every list aligned with cpk_podsumowanie.
            if(akcpetacja_1 == null){
                akcpetacja_1 = "";
            }
            if(akcpetacja_2 == null){
                akcpetacja_2 = "";
            }
            if(akcpetacja_3 == null){
                akcpetacja_3 = "";
            }
            if(akcpetacja_4 == null){
                akcpetacja_4 = "";
            }

            if (podsumowanieCpk.compareTo("") == 0) {
                podsumowanieCpk = cpk;
                podsumowanieSbu = sbu;
                podsumowanieWartosci = value;
                podsumowanie_akceptacja_1 = akcpetacja_1;
                podsumowanie_akceptacja_2 = akcpetacja_2;
                podsumowanie_akceptacja_3 = akcpetacja_3;
                podsumowanie_akceptacja_4 = akcpetacja_4;
            } else {
                podsumowanieCpk = podsumowanieCpk.concat(";").concat(cpk);
                podsumowanieSbu = podsumowanieSbu.concat(";").concat(sbu);
                podsumowanieWartosci = podsumowanieWartosci.concat(";").concat(value);
                podsumowanie_akceptacja_1 = podsumowanie_akceptacja_1.concat(";").concat(akcpetacja_1);
                podsumowanie_akceptacja_2 = podsumowanie_akceptacja_2.concat(";").concat(akcpetacja_2);
                podsumowanie_akceptacja_3 = podsumowanie_akceptacja_3.concat(";").concat(akcpetacja_3);
                podsumowanie_akceptacja_4 = podsumowanie_akceptacja_4.concat(";").concat(akcpetacja_4);
            }
        }

        processContext.put("cpk_podsumowanie", podsumowanieCpk);
        // The SBU summary is written only when the context already has that key.
        if(processContext.containsKey("sbu_podsumowanie")){
             processContext.put("sbu_podsumowanie", podsumowanieSbu);
        }
        processContext.put("suma_netto", podsumowanieWartosci);
        
        // For cost type 9 with no active owner stage, stage 1 is dropped and stages 2 to 4 move to
        // steps 1 to 3, which leaves step 4 empty.
        if(id_typu_kosztu.compareTo("9") == 0 && koniecznePominieciePierwszegoEtapu){
            processContext.put("osoby_akceptujace_1", podsumowanie_akceptacja_2);
            processContext.put("osoby_akceptujace_2", podsumowanie_akceptacja_3);
            processContext.put("osoby_akceptujace_3", podsumowanie_akceptacja_4);
            processContext.put("osoby_akceptujace_4", "");
        }
        else{
            processContext.put("osoby_akceptujace_1", podsumowanie_akceptacja_1);
            processContext.put("osoby_akceptujace_2", podsumowanie_akceptacja_2);
            processContext.put("osoby_akceptujace_3", podsumowanie_akceptacja_3);
            processContext.put("osoby_akceptujace_4", podsumowanie_akceptacja_4);
        }

    }
    
    /**
     * Returns the acceptance limit for a position name, or 0.0 when no entry matches. Entries
     * ending in '*' match by case-insensitive prefix, and all other entries must match the whole
     * name, ignoring case. The last matching record wins. A null name fails inside the try for
     * every record, so 0.0 is returned.
     */
    private static Double pobierzLimitPoNazwieStanowiska(String stanowisko){
    
        Double answer = 0.0;
        
        ArrayList < Record > alRec = VRecord.getRecords("tab_limity_akceptacji");

        for (int i = 0; i < alRec.size(); i++) {
            try {
                Record rec = alRec.get(i);
                String pobrane_stanowisko = (String) rec.getValue("kol_stanowisko");
                Double limit = (Double) rec.getValue("kol_limit");
                
                if(pobrane_stanowisko.endsWith("*")){
                    // Every '*' is removed, not only the trailing one. Example: 'Kierownik*'
                    // matches 'kierownik działu'.
                    pobrane_stanowisko = pobrane_stanowisko.replace("*", "");
                    
                    if(stanowisko.toLowerCase().startsWith(pobrane_stanowisko.toLowerCase())){
                        answer = limit;
                    }
                }
                else{
                    if (stanowisko.toLowerCase().compareTo(pobrane_stanowisko.toLowerCase()) == 0) {
                        answer = limit;
                    }
                }
            } catch (Exception e) {
                // A record with a missing position or a limit that is not a Double is logged here
                // and skipped.
                log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
                log.error(e.getMessage(), e);
            }
        }
        
        return answer;
    }
}
