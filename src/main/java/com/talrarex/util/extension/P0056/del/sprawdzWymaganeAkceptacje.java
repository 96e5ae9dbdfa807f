/*
 * Advances the approval chain of one request by reading and overwriting its Shark tool-agent
 * AppParameter values in place. execute counts approvers and appends the previous approver to the
 * request or cost lists. It then compares that approver's limit from tab_limity_akceptacji with
 * the cost. It either sets the final status or moves login_przelozonego and przelozony up the
 * position hierarchy to the next position with a positive limit. dodajTekst builds the approver
 * lists, getIdDelegacji makes the year-prefixed id, and any exception is stored as a comment on
 * the process activity instead of being rethrown.
 */
package com.talrarex.util.extension.P0056.del;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class sprawdzWymaganeAkceptacje {

    /**
     * Compared with equals, so the asterisk is part of the exact position name, not a wildcard.
     */
    static String prezes = "Prezes*";
    public static Logger log = Logger.getLogger(sprawdzWymaganeAkceptacje.class);

    public static void execute(AppParameter login_wnioskujacego, AppParameter login_przelozonego, AppParameter koszt, AppParameter liczba_przelozonych, AppParameter przelozony, AppParameter id_delegacji, AppParameter zaakceptowali_koszty, AppParameter zaakceptowali_koszty_login, AppParameter zaakceptowali_wniosek, AppParameter zaakceptowali_wniosek_login, AppParameter poprzedni_etap, AppParameter wszyscy_zaakceptowali, AppParameter zaakceptowal_login, AppParameter limit_akceptujacych, AppParameter procesid, AppParameter activityid, AppParameter koszt_akceptacji, AppParameter status) {
        log.debug("************* Sprawdzanie wymaganych akceptacji - delegacje *************");

        try {
            // konwersja kosztu
            if (koszt_akceptacji.the_value.toString().equals("")) {
                // An empty approval cost becomes 0.0, so the parse below always gets a number.
                koszt_akceptacji.the_value = 0.0;
            }
            // Runs only outside the first stage and before any approver was counted; both amounts
            // may use a decimal comma, which is turned into a dot before parsing.
            if (!poprzedni_etap.the_value.toString().equals("wnioskowanie_o_delegacj") && (Integer.parseInt(liczba_przelozonych.the_value.toString()) == 0)) {
                double koszt_delegacji = Double.parseDouble(koszt_akceptacji.the_value.toString().replace(",", "."));
                Double planowany_koszt = Double.parseDouble(koszt.the_value.toString().replace(",", "."));
                // Only a planned amount whose integer part is exactly 1500, 1501, 4000 or 4001
                // changes limit_akceptujacych. The limit rises to 2 when the approved cost exceeds
                // that threshold and falls to 1 when it is at or below it. For example, planned
                // "1500,00" and approved "1800" select case 1500 and set 2, while a planned 2000
                // leaves the limit as it was.
                switch (planowany_koszt.intValue()) {
                    case 1500:
                        if (koszt_delegacji > 1500) {
                            limit_akceptujacych.the_value = new Long(2);
                        }
                        break;
                    case 1501:
                        if (koszt_delegacji <= 1500) {
                            limit_akceptujacych.the_value = new Long(1);
                        }
                        break;
                    case 4000:
                        if (koszt_delegacji > 4000) {
                            limit_akceptujacych.the_value = new Long(2);
                        }
                        break;
                    case 4001:
                        if (koszt_delegacji <= 4000) {
                            limit_akceptujacych.the_value = new Long(1);
                        }
                        break;
                }
                // From here on koszt holds the approved cost as a Double, which the limit
                // comparison below parses again.
                koszt.the_value = koszt_delegacji;
            }

            UserService us = ServiceFactory.getUserService();
            PositionFinder pf = FinderFactory.getPositionFinder();
            StructureService structService = ServiceFactory.getStructureService();
            // uzupelnienie tablic
            if (Integer.parseInt(liczba_przelozonych.the_value.toString()) > 0) {
                // The cast needs the_value to be a Long; any other type throws ClassCastException
                // and ends in the catch block. The counter is increased before it is compared with
                // limit_akceptujacych below.
                Long iLiczbaPrzelozonych = (Long) liczba_przelozonych.the_value;
                liczba_przelozonych.the_value = iLiczbaPrzelozonych + 1;
                User poprzednio_zaakceptowal = us.getUser(zaakceptowal_login.the_value.toString(), new String[]{"positions"});
                if (poprzednio_zaakceptowal == null) {
                    log.warn("Brak osoby ktora poprzednio zaakceptowala wniosek");
                    throw new Exception("Brak osoby ktora poprzednio zaakceptowala wniosek");
                }
                
                List<Position> listaStanowiskPoprzednioZaakceptowanego = pf.findByUserName(zaakceptowal_login.the_value.toString(), new String[]{"user", "higherPosition"});
                // An empty list is only logged; the get(0) below then throws, and the catch block
                // records the error.
                if (listaStanowiskPoprzednioZaakceptowanego.size() == 0) {
                    log.error("Brak stanowiska osoby, która poprzednio zaakceptowała wniosek");
                }
                Position pPoprzednioZaakceptowanego = listaStanowiskPoprzednioZaakceptowanego.get(0);
                // In the first stage the approver goes into the request lists; in later stages the
                // approver goes into the cost lists.
                if (poprzedni_etap.the_value.toString().equals("wnioskowanie_o_delegacj")) { // >= Jesli pierwszy raz przechodzi do ponizszego subprocesu
                    zaakceptowali_wniosek.the_value = dodajTekst(zaakceptowali_wniosek.the_value.toString(), poprzednio_zaakceptowal.getFullName());
                    zaakceptowali_wniosek_login.the_value = dodajTekst(zaakceptowali_wniosek_login.the_value.toString(), poprzednio_zaakceptowal.getUserName());
                } else {// >= 1 ( tzn. jesli nie jest to pierwszy raz)- poniewaz jesli jemy do tego subprocesu to juz wiemy ze wniosek zostal zaakceptowany
                    zaakceptowali_koszty.the_value = dodajTekst(zaakceptowali_koszty.the_value.toString(), poprzednio_zaakceptowal.getFullName());
                    zaakceptowali_koszty_login.the_value = dodajTekst(zaakceptowali_koszty_login.the_value.toString(), poprzednio_zaakceptowal.getUserName());
                }

                List<Record> records = VRecord.getRecordsWhere("tab_limity_akceptacji", "kol_stanowisko", pPoprzednioZaakceptowanego.getName());
                int iLimitAkceptacji = 0;
                if (records.isEmpty()) {
                    log.error("Brak limitu akceptacji dla stanowiska:" + pPoprzednioZaakceptowanego.getName());
                    throw new Exception("Brak limitu akceptacji dla podanego stanowiska: " + pPoprzednioZaakceptowanego.getName());
                }
                // When several rows match the position name, the kol_limit of the last one is
                // used; the value must be stored as a Double.
                for (Record record : records) {
                    iLimitAkceptacji = ((Double) record.getValue("kol_limit")).intValue();
                }
                double dKosztDelegacji = Double.parseDouble(koszt.the_value.toString().replace(",", "."));
                // Example: a limit of 5000 and a cost of 3200 mark everything approved. If
                // limit_akceptujacych is 1 and the counter has just become 2, the status is set
                // and the method returns without generating an id. When the counter has not passed
                // the limit, wszyscy_zaakceptowali stays TAK and the chain still moves up.
                if (iLimitAkceptacji >= dKosztDelegacji) {
                    wszyscy_zaakceptowali.the_value = "TAK";
                    if (Integer.parseInt(limit_akceptujacych.the_value.toString()) < Integer.parseInt(liczba_przelozonych.the_value.toString())) {
                        if (poprzedni_etap.the_value.toString().equals("wnioskowanie_o_delegacj")) {
                            status.the_value = "3 Rozliczenie delegacji";
                        } else {
                            status.the_value = "5 Rozliczenie zaakceptowane";
                        }
                        return;
                    }
                }

                // ustawianie atrybutów
                List<Position> listaStanowiskPrzelozonego = pf.findByUserName(login_przelozonego.the_value.toString(), new String[]{"user", "higherPosition"});
                if (listaStanowiskPrzelozonego.size() == 0) {
                    log.error("Brak stanowiska osoby, która ma zaakceptowac wniosek");
                }
                Position pPrzelozonego = listaStanowiskPrzelozonego.get(0);

                Position pPrzelozonegoPrzelozonego;
                // The next approver sits one level above the current login_przelozonego. For the
                // position named by prezes, that is the first position named "Dyr. Finansowy"; for
                // any other position, it is the reloaded higher position.
                if (pPrzelozonego.getName().equals(prezes)) {
                    //Prezes* ma jednego przełożonego: Dyrektora finansowego.
                    List<Position> lTempListaStanowisk = pf.findByName("Dyr. Finansowy", new String[]{"higherPosition", "user", "organizationalUnit"});
                    pPrzelozonegoPrzelozonego = lTempListaStanowisk.get(0);
                } else {
                    //Other users - get higherPosition
                    Position pWyzszePrzelozonego = pPrzelozonego.getHigherPosition();
                    pPrzelozonegoPrzelozonego = structService.getPosition(pWyzszePrzelozonego.getId(), new String[]{"user", "organizationalUnit"});
                }

                User uPrzelozony = pPrzelozonegoPrzelozonego.getUser();
                login_przelozonego.the_value = uPrzelozony.getUserName();
                przelozony.the_value = uPrzelozony.getFullName();
                pPrzelozonego = pPrzelozonegoPrzelozonego;
            } else {
                Long iLiczbaPrzelozonych = (Long) liczba_przelozonych.the_value;
                // On the first pass the counter goes from 0 to 1, and the approver already in
                // login_przelozonego stays; the same Long cast applies.
                liczba_przelozonych.the_value = iLiczbaPrzelozonych + 1;
            }
            // Re-reads the positions of the approver chosen above, so both branches continue from
            // the same login.
            List<Position> listaStanowiskPrzelozonego = pf.findByUserName(login_przelozonego.the_value.toString(), new String[]{"user", "higherPosition"});
            if (listaStanowiskPrzelozonego.size() == 0) {
                log.error("Brak stanowiska osoby, która ma zaakceptowac wniosek");
                throw new Exception("Brak stanowiska osoby, która ma zaakceptowac wniosek");
            }
            Position pPrzelozonego = listaStanowiskPrzelozonego.get(0);
            Integer limit = 0;
            // wyszukiwanie limitu akceptacji
            if (!VTable.exists("tab_limity_akceptacji")) {
                log.error("Brak tabeli z limitami akceptacji");
                throw new Exception("Brak tabeli z limitami akceptacji");
            }
            // Climbs until a position has a positive kol_limit. A position with no row, or with a
            // limit of 0, is skipped and its superior becomes the approver, and login_przelozonego
            // and przelozony are updated on each step.
            while (limit == 0) {
                List<Record> records = VRecord.getRecordsWhere("tab_limity_akceptacji", "kol_stanowisko", pPrzelozonego.getName());
                for (Record record : records) {
                    Map<String, Object> mRecord = record.values;
                    limit = ((Double) record.getValue("kol_limit")).intValue();
                }
                if (limit > 0) {
                    break;
                }
                Position pWyzszePrzelozonego = pPrzelozonego.getHigherPosition();
                Position pPrzelozonegoPrzelozonego = structService.getPosition(pWyzszePrzelozonego.getId(), new String[]{"user", "organizationalUnit"});
                User uPrzelozonyPrzelozonego = pPrzelozonegoPrzelozonego.getUser();
                login_przelozonego.the_value = uPrzelozonyPrzelozonego.getUserName();
                przelozony.the_value = uPrzelozonyPrzelozonego.getFullName();
                pPrzelozonego = pPrzelozonegoPrzelozonego;
            }

            // Sekcja generacji Id
            if (id_delegacji.the_value.equals("")) {
                String sIdDelegacji = getIdDelegacji();
                id_delegacji.the_value = sIdDelegacji;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The error is attached to the process and activity as a comment stamped with the
            // current time in milliseconds. The method then returns normally, so every parameter
            // keeps the value it had when the failure happened.
            Date dDate = new Date();
            Long lTime = dDate.getTime();
            String sProcessId = procesid.the_value.toString();
            String sActivityId = activityid.the_value.toString();
            CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", e.getMessage(), lTime);
            CommentDAO.addComment(ctComment);
        }

    }

    /**
     * Builds the id from the last two digits of the four-digit year, followed by the next sequence
     * value left-padded with zeros to five digits.
     */
    public static String getIdDelegacji() {
        String sWynik = "";

        // Pobieranie bieżącego roku
        Calendar cData = Calendar.getInstance();
        Integer iRok = cData.get(Calendar.YEAR);
        String sAktualnyRok = Integer.toString(iRok);
        sWynik = sAktualnyRok.substring(2, 4);

        // pobieranie kolejnej wartości z sekwencji
        Long lIdDelegacji = SequenceUtils.nextValue("sequence_id_delegacji");

        // konwersja liczby na string
        String sIdDelegacji = Long.toString(lIdDelegacji);

        // uzupełnienie wartości zerami, w celu zachowania 5 cyfr
        Long lMaxNrDelegacji = 10000L;
        // Each pass adds a zero while 10000, 1000, 100, 10 and then 1 exceed the value. For
        // example, 42 gets three zeros and gives yy00042, 7 gets four and gives yy00007, and
        // 123456 gets none.
        while (lMaxNrDelegacji > lIdDelegacji) {
            sWynik = sWynik + "0";
            lMaxNrDelegacji = lMaxNrDelegacji / 10L;
        }
        sWynik = sWynik + sIdDelegacji;
        // zwrócenie ID do przyszłego wykorzystania
        return sWynik;
    }

    /**
     * Adds ", " only when the list is non-empty: "" and "A" give "A", then "A" and "B" give "A,
     * B".
     */
    public static String dodajTekst(String tekst, String wartoscDodawana) {
        if (!tekst.equals("")) {
            tekst += ", ";
        }
        tekst += wartoscDodawana;
        return tekst;
    }
}
