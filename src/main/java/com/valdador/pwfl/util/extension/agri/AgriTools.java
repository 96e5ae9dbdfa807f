/*
 * Picks the login that must accept an Agri posting row and serves lookup data for Agri forms, all
 * through native SQL that an SQLBuilder describes and a SQLFinder from FinderFactory runs.
 * getGrupaDekretacji turns a one-letter posting type into one of four group labels, which
 * pobierzTypyDekretacjiDlaAgri adds to each listed type; wybierzAkceptujacegoOdTypuDekretacji then
 * branches on that label. In that path, an owner is read for the given number, given the fixed
 * login prefix, and passed to sprawdzPrzelozonego, which climbs the superior chain past the
 * creator and the person the request is for. The only static state is the logger, and each query
 * method gets its own finder.
 */
package com.valdador.pwfl.util.extension.agri;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class AgriTools {
    
    /**
     * The group labels that getGrupaDekretacji returns and the branching methods compare against;
     * those methods repeat them as literals, so a changed value here must be changed there too.
     */
    public static final String MPK = "MPK";
    public static final String ZAPAS = "Zapas";
    public static final String ELEMENT_PSP = "Element PSP";
    public static final String ZLECENIE_CO = "Zlecenie CO";
    /**
     * Lists the posting types active for this workflow: rows whose status_wf is 'Y' or 'Agri'. It
     * takes no parameters.
     */
    public static final String QUERY_TYP_DEKRETACJI = "SELECT typ_dekretacja, oznaczenie FROM pm_cust_typ_dekretacji WHERE status_wf = 'Y' OR status_wf = 'Agri'";

    private static Logger log = Logger.getLogger(AgriTools.class);
    
    /**
     * Maps a posting type code to its group label: "3" to MPK, "Z" to Zapas, "P" to Element PSP,
     * "F" to Zlecenie CO. Any other code gives "". The argument must not be null, since equals is
     * called on it.
     */
    public static String getGrupaDekretacji(String typ_dekretacja) {
       String grupa_dekretacja = "";
       
       if (typ_dekretacja.equals("3")) {
           grupa_dekretacja = "MPK";
       } else if (typ_dekretacja.equals("Z")) {
           grupa_dekretacja = "Zapas";
       } else if (typ_dekretacja.equals("P")) {
           grupa_dekretacja = "Element PSP";
       } else if (typ_dekretacja.equals("F")) {
           grupa_dekretacja = "Zlecenie CO";
       }
       
       log.debug("typ: " + typ_dekretacja + ", grupa: " + grupa_dekretacja);
       return grupa_dekretacja;
    }
    
    /**
     * Returns the acceptor login for one posting row. numer is the MPK, store, PSP element or
     * order number, per the trailing comment. For an unknown group label it returns "". When no
     * owner is found, it throws an Exception with a Polish message naming the group. All owners
     * except the one for MPK with a farmer go through sprawdzPrzelozonego.
     */
    public static String wybierzAkceptujacegoOdTypuDekretacji(String grupa_dekretacji, String numer, String tworzacy, String zapotrzebowanieDla, boolean czy_rolnik_dla_psp, String nr_kontrahenta_sap, String processDefId) throws Exception { //numer = nr mpk, zapasu, el psp, zlecenia
        log.debug("grupa_dekretacji : " + grupa_dekretacji + ", numer: " + numer + ", tworzacy: " + tworzacy + ", zapotrzebowanieDla: " + zapotrzebowanieDla + ", czy_rolnik: " + czy_rolnik_dla_psp + ", nr_kontrahenta_sap: " + nr_kontrahenta_sap);
        // People the acceptor must differ from. With tworzacy "a" and zapotrzebowanieDla "b" the
        // list is [a, b]. With both "a" it is [a], so no duplicate. When tworzacy is null the list
        // stays empty, and later the superior check is skipped.
        ArrayList<String> osobyDoPorownania = new ArrayList<>();
        if(tworzacy!=null) {
            if (!tworzacy.equals(zapotrzebowanieDla)) {
                osobyDoPorownania.add(tworzacy);
            }
            osobyDoPorownania.add(zapotrzebowanieDla);
        }
        
        if (grupa_dekretacji.equals("MPK")) {
            // For a farmer, the MPK owner comes from the PSP service user whose farmer number
            // matches the SAP contractor in group A550, not from the MPK itself.
            if (czy_rolnik_dla_psp) {
                // patindex('%[^0]%', x) finds the first non-zero character, so the substring drops
                // leading zeros. For '0000123', patindex gives 5 and substring(x, 5, 10) gives
                // '123', which can then equal nr_kontrahenta_sap. The order by makes the first row
                // the alphabetically smallest user.
                String query = "select lower(p.servman_usrnam) as owner from pm_cust_kontrahent k join pm_cust_psp p on k.nr_kontrahenta_sap = substring(p.nr_rolnika, patindex('%[^0]%',p.nr_rolnika), 10) where p.servman_usrnam is not null and k.grupa_kont = 'A550' and k.nr_kontrahenta_sap = :nrkontrahentasap order by p.servman_usrnam";
                SQLBuilder builder = new SQLBuilder(query);
                builder.addScalar("owner", StandardBasicTypes.STRING);
                Map<String, Object> hmWhereCondition = new HashMap();
                hmWhereCondition.put("nrkontrahentasap", nr_kontrahenta_sap);
                builder.setParameters(hmWhereCondition);
                
                SQLFinder finder = FinderFactory.getSQLFinder();
                List<Map<String, Object>> db_results = finder.find(builder);
                
                if (db_results!=null && !db_results.isEmpty()) {
                    String owner = (String) db_results.get(0).get("owner");
                    log.debug("owner: " + owner);
                    if (owner==null) throw new Exception ("W przynajmniej jednym wierszu dla MPK, nie znaleziono akceptującego");
                    // Adds the login prefix only when it is missing. The name is already lower
                    // case from the SQL lower(). This farmer MPK owner is returned as is, without
                    // the superior check the other branches apply.
                    if (!owner.startsWith("animex/")) {
                        owner = "animex/" + owner.toLowerCase();
                    }
                    log.debug("owner: " + owner);
                    return owner;
                } else throw new Exception ("W przynajmniej jednym wierszu dla MPK, nie znaleziono akceptującego");
            }
            else {
                // Passes null rather than an empty list when there is no one to compare with.
                if (osobyDoPorownania.isEmpty()) return P0039Tools.pobierzWlascicielaMpk(numer, null, processDefId);
                else return P0039Tools.pobierzWlascicielaMpk(numer, osobyDoPorownania, processDefId);
            }
        } else if (grupa_dekretacji.equals("Element PSP")) {
            String pobierz_akceptujacego_dla_psp = "select lower(pyramid_usrnam) as owner from pm_cust_psp where pyramid_usrnam is not null and el_psp = :numer";
            // A farmer row reads servman_usrnam, while any other row reads pyramid_usrnam; both
            // use the same el_psp parameter.
            if (czy_rolnik_dla_psp) {
                pobierz_akceptujacego_dla_psp = "select lower(servman_usrnam) as owner from pm_cust_psp where servman_usrnam is not null and el_psp = :numer";
            }
            SQLBuilder builder = new SQLBuilder(pobierz_akceptujacego_dla_psp);
            builder.addScalar("owner", StandardBasicTypes.STRING);
            Map<String, Object> hmWhereCondition = new HashMap();
            hmWhereCondition.put("numer", numer);
            builder.setParameters(hmWhereCondition);
            
            SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> db_results = finder.find(builder);
            
            if (db_results!=null && !db_results.isEmpty()) {
                // Only the first matching row is used. A null owner is reported with the same
                // message as no rows at all.
                String owner = (String) db_results.get(0).get("owner");
                log.debug("psp_owner: " + owner);
                if (owner==null) throw new Exception ("W przynajmniej jednym wierszu dla elementu PSP, nie znaleziono akceptującego");
                if (!owner.startsWith("animex/")) {
                    owner = "animex/" + owner.toLowerCase();
                }
                // If the PSP owner is the creator or the person the request is for, this swaps in
                // a superior.
                owner = sprawdzPrzelozonego(owner, osobyDoPorownania, processDefId);
                log.debug("psp_owner: " + owner);
                return owner;
            } else throw new Exception ("W przynajmniej jednym wierszu dla elementu PSP, nie znaleziono akceptującego");
        } else if (grupa_dekretacji.equals("Zapas")) {
            //akceptujacym jest tworzacy, a jesli jest na liscie osobyDoPorownania (zapotrzebujacy dla i tworzacy),
            //to pierwszy przelozony, ktory na tej liscie nie jest
                String owner = sprawdzPrzelozonego(tworzacy, osobyDoPorownania, processDefId);
                
                log.debug("zapas_owner: " + owner);
                return owner;
          
        } else if (grupa_dekretacji.equals("Zlecenie CO")) {
            // First tests whether the order joins to an existing MPK. Any row, whatever its value,
            // means yes, and the acceptor is then the MPK owner; otherwise it is the PSP element's
            // pyramid user.
            boolean czy_mpk = true;
            String query = "select 1 as jeden from pm_cust_zlecenia zl join pm_cust_mpk mpk on zl.nr_mpk = mpk.nr_mpk where zl.nr_zlec = :numer";
            
            SQLBuilder builder = new SQLBuilder(query);
            builder.addScalar("jeden", StandardBasicTypes.STRING);
            Map<String, Object> hmWhereCondition = new HashMap();
            hmWhereCondition.put("numer", numer);
            builder.setParameters(hmWhereCondition);
           
            SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> db_results = finder.find(builder);
            if (db_results!=null && !db_results.isEmpty()) czy_mpk = true;
            else czy_mpk = false;
            
            log.debug("czy_mpk: " + czy_mpk);
            
            if (czy_mpk) {
                // Resolves the MPK's wlasciciel_id to a login through UserTable. If the subquery
                // yields several owners, only the first returned row is used.
                String pobierz_akceptujacego_dla_zlecenie = "SELECT userid from UserTable where number IN (select DISTINCT mpk.wlasciciel_id from pm_cust_zlecenia zl join pm_cust_mpk mpk on zl.nr_mpk = mpk.nr_mpk where zl.nr_zlec = :numer)";
                SQLBuilder builder1 = new SQLBuilder(pobierz_akceptujacego_dla_zlecenie);
                builder1.addScalar("userid", StandardBasicTypes.STRING);
                Map<String, Object> hmWhereCondition1 = new HashMap();
                hmWhereCondition1.put("numer", numer);
                builder1.setParameters(hmWhereCondition1);
               
                SQLFinder finder1 = FinderFactory.getSQLFinder();
                List<Map<String, Object>> db_results1 = finder1.find(builder1);
                
                if (db_results1!=null && !db_results1.isEmpty()) {
                    String mpkOwner = (String) db_results1.get(0).get("userid");
                    if (!mpkOwner.startsWith("animex/")) {
                        mpkOwner = "animex/" + mpkOwner.toLowerCase();
                    }
                    mpkOwner = sprawdzPrzelozonego(mpkOwner, osobyDoPorownania, processDefId);
                 
                    log.debug("mpkOwner: " + mpkOwner);
                    return mpkOwner;
                } else throw new Exception ("W przynajmniej jednym wierszu dla elementu Zlecenie przy łączeniu z MPK, nie znaleziono akceptującego");
            } else {
                // Reads the order's PSP element and takes its pyramid user, skipping nulls in SQL.
                String pobierz_akceptujacego_dla_zlecenie = "select psp.pyramid_usrnam as userid from pm_cust_zlecenia zl join pm_cust_psp psp on zl.element_psp = psp.el_psp where psp.pyramid_usrnam is not null and zl.nr_zlec = :numer";
                SQLBuilder builder1 = new SQLBuilder(pobierz_akceptujacego_dla_zlecenie);
                builder1.addScalar("userid", StandardBasicTypes.STRING);
                Map<String, Object> hmWhereCondition1 = new HashMap();
                hmWhereCondition1.put("numer", numer);
                builder1.setParameters(hmWhereCondition1);
               
                SQLFinder finder1 = FinderFactory.getSQLFinder();
                List<Map<String, Object>> db_results1 = finder1.find(builder1);
                
                if (db_results1!=null && !db_results1.isEmpty()) {
                    String pspOwner = (String) db_results1.get(0).get("userid");
                    if (!pspOwner.startsWith("animex/")) {
                        pspOwner = "animex/" + pspOwner.toLowerCase();
                    }
                    pspOwner = sprawdzPrzelozonego(pspOwner, osobyDoPorownania, processDefId);
                 
                    log.debug("mpkOwner: " + pspOwner);
                    return pspOwner;
                } else throw new Exception ("W przynajmniej jednym wierszu dla elementu Zlecenie przy łączeniu z elementem PSP, nie znaleziono akceptującego");
            }
        } 
        // Reached only when grupa_dekretacji matches none of the four labels.
        return "";
    }
    
    /**
     * Returns one map per active posting type with keys typ_dekretacja, oznaczenie and
     * grupa_dekretacja. The last key is derived by getGrupaDekretacji, so a type outside the four
     * codes gets "".
     */
    public static List<Map<String, String>> pobierzTypyDekretacjiDlaAgri() {
        List<Map<String, String>> dc_list = new ArrayList();
        SQLBuilder builder = new SQLBuilder(QUERY_TYP_DEKRETACJI);
        builder.addScalar("typ_dekretacja", StandardBasicTypes.STRING);
        builder.addScalar("oznaczenie", StandardBasicTypes.STRING);
        // The query has no named parameters, so an empty parameter map is set.
        Map<String, Object> hmWhereCondition = new HashMap();

        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> db_results = finder.find(builder);

        for (Map<String, Object> i : db_results) {
            String typ_dekretacja = (String) i.get("typ_dekretacja");
            String oznaczenie = (String) i.get("oznaczenie");
            String grupa_dekretacja = AgriTools.getGrupaDekretacji(typ_dekretacja);

            Map<String, String> newMap = new HashMap();
            newMap.put("typ_dekretacja", typ_dekretacja);
            newMap.put("oznaczenie", oznaczenie);
            newMap.put("grupa_dekretacja", grupa_dekretacja);

            dc_list.add(newMap);
        }
        
        return dc_list;
    }
    
    /**
     * Searches the numbers a user may pick for a group within plant zaklad, matching the typed
     * text against both the number and its description. Each row holds numer and oznaczenie.
     */
    public static List<Map<String, Object>> pobierzNumeryDlaAgri(String grupa_dekretacji, String wartoscWpisana, String zaklad) {
        // Nulls become "" so equals and the LIKE parameters work. Empty text builds LIKE '%%',
        // which matches every row of the plant.
        if (grupa_dekretacji==null) grupa_dekretacji = "";
        if (wartoscWpisana==null) wartoscWpisana = "";
        if (zaklad==null) zaklad = "";
        
        log.debug("wartoscwpisana: " + wartoscWpisana + ", grupa_dekretacji: " + grupa_dekretacji + ", zaklad: " + zaklad);
        String query = "";
        Map<String, Object> hmWhereCondition = new HashMap();
        if (grupa_dekretacji.equals("MPK")) {
            // '+' joins strings in SQL Server syntax, so typed "ab" becomes the pattern '%ab%'.
            // LOWER on both sides makes the match case-insensitive. The same text is bound twice,
            // once for the number and once for the name.
            query = "Select distinct mpk.nr_mpk as numer, mpk.nazwa as oznaczenie FROM pm_cust_mpk mpk join  pm_cust_zaklad_dzial_agri dzial  on mpk.dzial_gosp = dzial.dzial  WHERE (LOWER(mpk.nr_mpk) like '%' + LOWER(:mpk) + '%' or LOWER(mpk.nazwa) like '%' + LOWER(:nazwa) + '%') and dzial.zaklad = :zaklad";
            hmWhereCondition.put("mpk", wartoscWpisana);
            hmWhereCondition.put("nazwa", wartoscWpisana);
            hmWhereCondition.put("zaklad", zaklad);
        } else
        if (grupa_dekretacji.equals("Element PSP")) {
            query = "SELECT distinct p.el_psp as numer, p.oznaczenie as oznaczenie from pm_cust_psp as p join pm_cust_zaklad_dzial_agri d on p.dzial_gosp = d.dzial where d.zaklad = :zaklad and (LOWER(p.el_psp) like '%' + LOWER(:elpsp) + '%' or LOWER(p.oznaczenie) like '%' + LOWER(:oznaczenie) + '%');";
            hmWhereCondition.put("elpsp", wartoscWpisana);
            hmWhereCondition.put("oznaczenie", wartoscWpisana);
            hmWhereCondition.put("zaklad", zaklad);
        } else
        if (grupa_dekretacji.equals("Zapas")) {
            // Stores are matched on sklad and opis_skladu of the plant-to-store table, with no
            // join.
            query = "select distinct sklad as numer, opis_skladu as oznaczenie from pm_cust_zaklad_sklad where zaklad = :zaklad and ( lower(sklad) like '%' + lower(:sklad) + '%' or lower(opis_skladu) like '%' + lower(:opissklad) + '%' ) ;";
            hmWhereCondition.put("sklad", wartoscWpisana);
            hmWhereCondition.put("opissklad", wartoscWpisana);
            hmWhereCondition.put("zaklad", zaklad);
        } else 
        if (grupa_dekretacji.equals("Zlecenie CO")) {
            query = "SELECT distinct z.nr_zlec as numer, z.opis as oznaczenie from pm_cust_zlecenia as z join pm_cust_zaklad_dzial_agri d on z.dzial_gosp = d.dzial where d.zaklad = :zaklad and (LOWER(z.nr_zlec) like '%' + LOWER(:nrzlec) + '%' or LOWER(z.opis) like '%' + LOWER(:opis) + '%');";
            hmWhereCondition.put("nrzlec", wartoscWpisana);
            hmWhereCondition.put("opis", wartoscWpisana);
            hmWhereCondition.put("zaklad", zaklad);
        }
        
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("numer", StandardBasicTypes.STRING);
        builder.addScalar("oznaczenie", StandardBasicTypes.STRING);
        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        return finder.find(builder);
    }
    
    /**
     * Returns the user ids of the dispatchers for an area name, in username order. DISTINCT
     * applies to the username and userid pair, so the same userid can appear once per distinct
     * username.
     */
    public static ArrayList<String> pobierzDysponentowWObszarzeAgri(String obszar) {
        ArrayList<String> answer = new ArrayList();
        String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE nazwa_obszaru = :obszar ORDER BY username";
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.setQuery(sQuery);
        builder.addScalar("username", StandardBasicTypes.STRING);
        builder.addScalar("userid", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap();
        hmWhereCondition.put("obszar", obszar);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        // Only userid is kept; username is selected only for the ordering.
        for (Map map : listOfMaps) {
            answer.add((String) map.get("userid"));
        }

        return answer;
    }
    
    /**
     * Same as the area lookup, but filtered on the plant symbol.
     */
    public static ArrayList<String> pobierzDysponentowWZakladzieAgri(String zaklad) {
        ArrayList<String> answer = new ArrayList();
        String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE zaklad_symbol = :zaklad ORDER BY username";
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.setQuery(sQuery);
        builder.addScalar("username", StandardBasicTypes.STRING);
        builder.addScalar("userid", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap();
        hmWhereCondition.put("zaklad", zaklad);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        for (Map map : listOfMaps) {
            answer.add((String) map.get("userid"));
        }
        return answer;
    }    
    
    /**
     * Same as the area lookup, but filtered on the unit symbol.
     */
    public static ArrayList<String> pobierzDysponentowWJednostceAgri(String jednostka) {
        ArrayList<String> answer = new ArrayList();
        String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE jednostka_symbol = :jednostka ORDER BY username";
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("username", StandardBasicTypes.STRING);
        builder.addScalar("userid", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap();
        hmWhereCondition.put("jednostka", jednostka);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        for (Map map : listOfMaps) {
            answer.add((String) map.get("userid"));
        }

        return answer;
    }
    
    /**
     * Returns true when at least one row joins the invoice's employee SAP number to a contractor
     * in group A550 with the same number and name. The map must hold nr_pracownika_sap as a
     * String, or the cast fails.
     */
    public static boolean sprawdziCzyRolnik(Map<String, Object> mapa) {
        //rolnik: kontrahent z grupy A550 o tym samym numerze SAP i nazwie co pracownik z faktury
        String query = "select 1 as rolnik from pm_idx_agri_fakt f join pm_cust_kontrahent k on k.nr_kontrahenta_sap = f.nr_pracownika_sap and k.nazwa = f.dokonujacy_zakupu_gotowkowego where k.grupa_kont = 'A550' and f.nr_pracownika_sap = :nrpracownikasap";
        
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("rolnik", StandardBasicTypes.STRING);
        Map<String, Object> hmWhereCondition = new HashMap();
        String nr_pracownika_sap = (String) mapa.get("nr_pracownika_sap");
        log.debug("nr_pracownika_sap: " + nr_pracownika_sap);
        hmWhereCondition.put("nrpracownikasap", nr_pracownika_sap);
        builder.setParameters(hmWhereCondition);
        
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> list = finder.find(builder);
        if(list!=null && list.size()>0) {
            log.debug("return true (rolnik)");
            return true;
        } else {
            log.debug("return false (nie rolnik)");
            return false;
        }
    }
    
    /**
     * Returns owner unless owner is in osobyDoPorownania. In that case it searches superiors level
     * by level for the first one not on the list. Null or "" is returned unchanged, and an empty
     * or null list also returns owner.
     */
    private static String sprawdzPrzelozonego(String owner, ArrayList<String> osobyDoPorownania, String processDefId)  throws Exception {
        log.debug("owner: " + owner);
        String answer_login = owner;
        if(owner==null || owner.equals("")) return owner;
      
        // When owner is not on the list, the deputy check below leaves answer_login as owner
        // whatever its result.
        if (osobyDoPorownania!=null && !osobyDoPorownania.isEmpty()) {
            boolean isOnList = P0039Tools.sprawdzCzyOsobaJestNaLiscie(owner, osobyDoPorownania);
            log.debug("is on list: " + isOnList);
            if(!isOnList) {
                boolean isOnListZastepca = P0039Tools.sprawdzCzyZastepcaJestNaLiscie(owner, osobyDoPorownania, processDefId);
                if(!isOnListZastepca) answer_login = owner;
            } else {
                boolean ownerAssigned = false;
                //pobierz przelozonych. Jesli nie bedzie pasowac zaden z nich, pobieraj przelozonych przelozonych
                ArrayList<String> przelozeni = P0039Tools.pobierzWszystkichPrzelozonych(owner);
                // odwiedzeni holds every name already queued, owner included, so a loop in the
                // superior data cannot bring a name back. Each level then adds only new names, and
                // the search ends when a level is empty.
                Set<String> odwiedzeni = new HashSet<>(przelozeni);
                odwiedzeni.add(owner);
                // Example: owner A is on the list and A's superiors are [B]. B is also on the
                // list, so the next level is B's unseen superiors, say [C]. C is not on the list
                // and no deputy of A is, so the result is C. If no level has a match, the result
                // stays owner.
                while (!ownerAssigned) {
                    //brak kolejnych przelozonych - zostaje dotychczasowy wlasciciel
                    if (przelozeni == null || przelozeni.isEmpty()) break;
                    //sprawdz, kazdym z nich czy sa na liscie
                    for (String przelozony : przelozeni) {
                        isOnList = P0039Tools.sprawdzCzyOsobaJestNaLiscie(przelozony, osobyDoPorownania);
                        if (!isOnList) {
                            //sprawdz, czy zastepcy wlasciciela nie sa na liscie
                            boolean isOnListZastepca = P0039Tools.sprawdzCzyZastepcaJestNaLiscie(owner, osobyDoPorownania, processDefId);
                            if(!isOnListZastepca) {
                                answer_login = przelozony;
                                ownerAssigned = true;
                                break;
                            }
                            //jak inny przelozony bedzie odpowiedni, to i tak break z tej petli i petli wyzej
                        }
                    }
                    if(!ownerAssigned) { //pobierz przelozonych wszystkich biezacych przelozonych i sprawdzaj dalej
                        ArrayList<String> nowiPrzelozeni = new ArrayList<>();
                        for (String przelozony : przelozeni) {
                            ArrayList<String> przelozeniPrzelozonego = P0039Tools.pobierzWszystkichPrzelozonych(przelozony);
                            for (String nastepny : przelozeniPrzelozonego) {
                                if (odwiedzeni.add(nastepny)) nowiPrzelozeni.add(nastepny);
                            }
                        }
                        // The next round checks only the superiors gathered here, which were not
                        // seen before.
                        przelozeni = nowiPrzelozeni;
                    }
                }
            }
        } else answer_login = owner;
        return answer_login;
    }

}
