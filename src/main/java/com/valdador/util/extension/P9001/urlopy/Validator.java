/*
 * Validates a leave request form. It checks that the end date is not before the start date, and
 * that the requested number of days does not exceed what the requester still has for the chosen
 * leave type. It then rejects dates that overlap an existing request of the same requester.
 * validate parses both dates and asks UserHolidayService for the available days and for the length
 * of the range. It calls getRegistredApplicationInTheSameDays only while no message has been set.
 * At most one global error is added at the end; the date-order check also adds a field error.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.search.GroupIndexFilter;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja formularza rejestracji umowy")
public class Validator implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(Validator.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu wniosków urlopowych");

        // Holds a single global message. A later check overwrites an earlier one, so if the dates
        // are out of order and the balance is also too low, only the balance message is reported.
        String result = "";
        Map<String, String> formData = customActivityForm.getVariables();

        Calendar cDataRozpoczeciaUrlopu = Calendar.getInstance();
        Calendar cDataZakonczeniaUrlopu = Calendar.getInstance();
        try {
            // A parse failure, a missing field or a failure inside UserHolidayService ends up in
            // the catch below, which reports a generic message unless one was already set.
            cDataRozpoczeciaUrlopu.setTime(Tools.convertDateFromStringToDate(formData.get("data_rozpoczecia_urlopu")));
            cDataZakonczeniaUrlopu.setTime(Tools.convertDateFromStringToDate(formData.get("data_zakonczenia_urlopu")));

            if (cDataZakonczeniaUrlopu.before(cDataRozpoczeciaUrlopu)) {
                validationErrors.addFormFieldError("data_zakonczenia_urlopu", "Data zakończenia urlopu nie może być wcześniejsza od daty rozpoczęcia urlopu");
                result = "Sprawdź formularz";
            }
            String sRodzajUrlopu = formData.get("rodzaj_urlopu");
            String sOkolicznosc = formData.get("okolicznosc");
            String sWnioskujacyLogin = formData.get("osoba_wnioskujaca_login");
            String sLiczoneWDniachRoboczych = formData.get("liczone_w_dniach_robocz");
            UserHolidayService userHolidayService = new UserHolidayService(sWnioskujacyLogin);
            // The available days come back as text that may use a comma as decimal separator; it
            // is normalised before parsing, e.g. "12,5" becomes 12.5.
            String sDostepneDniUrlopu = userHolidayService.getDayNoByUserNameAndHolidayType(sRodzajUrlopu, sOkolicznosc, cDataRozpoczeciaUrlopu.getTime(), cDataZakonczeniaUrlopu.getTime());
            double dIloscDniUrlopu = UserHolidayService.daysBeetween(sLiczoneWDniachRoboczych, cDataRozpoczeciaUrlopu, cDataZakonczeniaUrlopu);

            Double dDostepneDniUrlopu = Double.parseDouble(sDostepneDniUrlopu.replace(",", "."));
            // Rejects only when the requested count is strictly greater than the available count:
            // 5 requested with 5 available passes, while 5.5 with 5 available fails.
            if (Double.compare(dIloscDniUrlopu, dDostepneDniUrlopu) > 0) {
                result = "Nie ma wystarczającej ilości dni urlopowych";
            }

            // Ponowne ustawienie daty rozpoczęcia po wyliczeniu liczby dni
            cDataRozpoczeciaUrlopu.setTime(Tools.convertDateFromStringToDate(formData.get("data_rozpoczecia_urlopu")));

            // The overlap lookup queries stored processes, so it is skipped once a date or balance
            // problem is already known.
            if (result.isEmpty()) {
                result = getRegistredApplicationInTheSameDays(cDataRozpoczeciaUrlopu, cDataZakonczeniaUrlopu, sWnioskujacyLogin);
            }

        } catch (Exception ex) {
            log.error("Nie powiodła się walidacja wolnych dni " + ex.getMessage(), ex);
            // Keeps a specific message set before the exception and falls back to the generic text
            // only when nothing was set.
            if (result.isEmpty()) {
                result = "Nie powiodła się walidacja wolnych dni";
            }
        }
        // An empty result means every check passed and nothing is reported.
        if (!result.isEmpty()) {
            validationErrors.addGlobalError(result);
        }

    }

    /**
     * Finds "box_urlopy" processes of the same login whose status is either of the two listed
     * values: an OR group nested inside an AND with the login. It loads each process context and
     * returns a message with the identifier of the first overlapping request, or "" when none
     * overlaps.
     */
    private String getRegistredApplicationInTheSameDays(Calendar cDataRozpoczeciaUrlopu, Calendar cDataZakonczeniaUrlopu, String sWnioskujacyLogin) throws Exception {
        String sResult = "";
        log.debug(Tools.convertDateFromDateToString(cDataRozpoczeciaUrlopu.getTime()));
        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        List<IndexFilter> filters = new ArrayList<>();
        GroupIndexFilter groupIndexFilterStatus = new GroupIndexFilter(LogicOperator.OR);
        groupIndexFilterStatus.addFilter(new SimpleIndexFilter("status_wniosku_w_proces", "w potwierdzeniu odbycia urlopu"));
        groupIndexFilterStatus.addFilter(new SimpleIndexFilter("status_wniosku_w_proces", "potwierdzony"));
        GroupIndexFilter groupIndexFilterAll = new GroupIndexFilter(LogicOperator.AND);
        groupIndexFilterAll.addFilter(new SimpleIndexFilter("osoba_wnioskujaca_login", sWnioskujacyLogin));
        groupIndexFilterAll.addFilter(groupIndexFilterStatus);
        filters.add(groupIndexFilterAll);
        List<Process> processes = processFinder.findByIndexes("box_urlopy", filters);
        ProcessService processService = ServiceFactory.getProcessService();
        // Both calendars are reused for every found process; setTime overwrites them on each
        // iteration.
        Calendar cZnalezionaDataRozpoczeciaUrlopu = Calendar.getInstance();
        Calendar cZnalezionaDataZakonczeniaUrlopu = Calendar.getInstance();
        log.debug(Tools.convertDateFromDateToString(cDataRozpoczeciaUrlopu.getTime()));
        for (Process process : processes) {
            Map<String, Object> findContextMap = processService.getProcessContext(process.getProcessId());
            cZnalezionaDataRozpoczeciaUrlopu.setTime(Tools.convertDateFromStringToDate((String) findContextMap.get("data_rozpoczecia_urlopu")));
            cZnalezionaDataZakonczeniaUrlopu.setTime(Tools.convertDateFromStringToDate((String) findContextMap.get("data_zakonczenia_urlopu")));
            // Bounds are inclusive and three cases count as overlap: the new start lies inside the
            // found range, the new end lies inside it, or the new range covers it. Example:
            // existing 10–14 and new 14–20 overlap because 14 <= 14; existing 10–14 and new 15–20
            // do not.
            if ((cDataRozpoczeciaUrlopu.getTimeInMillis() >= cZnalezionaDataRozpoczeciaUrlopu.getTimeInMillis()
                    && cDataRozpoczeciaUrlopu.getTimeInMillis() <= cZnalezionaDataZakonczeniaUrlopu.getTimeInMillis())
                    || (cDataZakonczeniaUrlopu.getTimeInMillis() >= cZnalezionaDataRozpoczeciaUrlopu.getTimeInMillis()
                    && cDataZakonczeniaUrlopu.getTimeInMillis() <= cZnalezionaDataZakonczeniaUrlopu.getTimeInMillis())
                    || (cDataRozpoczeciaUrlopu.getTimeInMillis() <= cZnalezionaDataRozpoczeciaUrlopu.getTimeInMillis()
                    && cDataZakonczeniaUrlopu.getTimeInMillis() >= cZnalezionaDataZakonczeniaUrlopu.getTimeInMillis())) {
                sResult = "W systemie zarejestrowany jest wniosek urlopowy z pokrywającymi się daniami urlopu z obecnie składanym. Id wniosku to: " + (String) findContextMap.get("identyfikator_wniosku");
                // Only the first match is reported.
                break;
            }
        }
        return sResult;
    }
}
