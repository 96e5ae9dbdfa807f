/*
 * A workflow tool-agent step. It reads a leave request from the process context and passes its
 * leave type, day count and date range to UserHolidayService.setAccessDayNo for the requesting
 * user. It then stores the context map back. The process and activity ids arrive as AppParameter
 * objects whose the_value is cast to String.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class Wysu142anieInformacji {

    public static Logger log = Logger.getLogger(Wysu142anieInformacji.class);

    public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) throws Exception {
        log.debug("****** WysłanieInformacjiOZmianie void execute ******");

        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;

        ProcessService processService = ServiceFactory.getProcessService();
        Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);

        String sRodzajUrlopu = (String) mProcessMap.get("rodzaj_urlopu");
        String sOsobaWnioskujacaOUrlopLogin = (String) mProcessMap.get("osoba_wnioskujaca_login");
        // The context value must be a Double. A missing value fails on unboxing with
        // NullPointerException, and a value of another type fails with ClassCastException.
        double dIloscDniUrlopu = (Double) mProcessMap.get("ilosc_dni_urlopu");
        Date dDataRozpoczeciaUrlopu = Tools.convertDateFromStringToDate((String) mProcessMap.get("data_rozpoczecia_urlopu"));
        Date dDataZakonczeniaUrlopu = Tools.convertDateFromStringToDate((String) mProcessMap.get("data_zakonczenia_urlopu"));

        UserHolidayService userHolidayService = new UserHolidayService(sOsobaWnioskujacaOUrlopLogin);

        // The two dates are parsed from the context strings above, so a malformed date aborts the
        // step before any days are updated.
        userHolidayService.setAccessDayNo(sRodzajUrlopu, dIloscDniUrlopu, dDataRozpoczeciaUrlopu, dDataZakonczeniaUrlopu);

        processService.setProcessContext(sProcessId, mProcessMap);
    }
}
