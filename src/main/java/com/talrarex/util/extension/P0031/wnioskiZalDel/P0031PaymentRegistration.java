/*
 * Registers an advance request as a mixed payment through IntegrationIFS, as one automatic step of
 * a Shark workflow. execute reads the process context and first checks pm_cust_wnioski_zal_del for
 * an earlier export of the same request. If it finds none, it opens one connection and calls four
 * ifsapp procedures in a fixed order: header, first line, second line, import.
 * ustawienieParametrowDlaIFS builds each call's ordered parameter list. The mixed_payment_id_
 * returned by the header call is passed on to the three later calls. The outcome is written to the
 * context keys dzialanie, status, typPk and nrPk, and as comment rows for the activity.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Has only static members and no state besides the logger, so calls for different processes share
 * nothing but that logger.
 */
public class P0031PaymentRegistration {

    /**
     * Shared by every method here; error paths log through it in addition to writing comment rows.
     */
    public static Logger log = Logger.getLogger(P0031PaymentRegistration.class);

    /**
     * Each AppParameter carries its value in the_value: the Shark transaction, the process id and
     * the activity id, in that order. Nothing is returned. Results go into the process context and
     * the comments table. Exceptions are caught here and turned into an error comment instead of
     * being thrown to the caller.
     */
    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
        log.trace("*************** P0031PaymentRegistration *****************");

        // The transaction is reused for every Shark call below, so all of them run within the
        // caller's transaction.
        SharkTransaction t = (SharkTransaction) (trans.the_value);
        // Non-null at the end means the finally block writes this text as a comment. Some success
        // paths also set it, for example the skip path.
        String sError = null;
        String sProcessId = (String) (processId.the_value);
        String sActivityId = (String) (activityId.the_value);
        try {
            // Double quotes are stripped from the property values. A missing property makes
            // getProperty return null, so replaceAll throws and control goes to the outer catch.
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
            ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            // The administration interface has to be connected before it is used to look up the
            // activity on the next line.
            ea.connect(t, username, password, "KlientTestowy", null);

            WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
            WfProcess wfProcess = currentActivity.container(t);
            // The map is a working copy. None of the puts below reach the process until
            // set_process_context runs near the end, so an exception before that point discards
            // them.
            Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);

            String komentarzPoEksporcie = null;
            // Key for both the skip check and the row written after a successful export, and sent
            // as the statement number in the header call.
            String idWniosku = (String) processContextMap.get("idWniosku");
            // A stored row for this request means IFS already holds it. The export is skipped and
            // the stored type and number are reused. A failed lookup throws, so no export is
            // attempted.
            Map<String, String> mapOfData = SprawdzCzyWyslanoWczesniej(idWniosku);
            if (mapOfData != null) {
                String typPk = mapOfData.get("typ_pk");
                String numerPk = mapOfData.get("nr_pk");
                
                processContextMap.put("typPk", typPk);
                processContextMap.put("nrPk", numerPk);
                processContextMap.put("dzialanie", "UDANY EKSPORT");
                processContextMap.put("status", "Gotowy do rozliczenia");
                
                sError = "Wniosek był wcześniej wyeksportowany do IFS. Proces pomija ponowną próbę eksportu.";
                komentarzPoEksporcie = "Wniosek zarejestrowany w IFS. Typ PK: ".concat(typPk).concat("; Numer PK: ").concat(numerPk);
            }
            else {
                // All four procedures live in this one package. Only functionName changes between
                // the calls.
                String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
                String functionName = "Insert_Mix_Paym_Data";

                Connection con = null;
                try {
                    // One connection serves all four calls. If getConnection throws, con stays
                    // null, so the finally block skips disconnect.
                    con = IntegrationIFS.getConnection();

                    // The header call needs no values from earlier calls, so no extra map is
                    // passed.
                    ArrayList<Object[]> parameters = ustawienieParametrowDlaIFS(processContextMap, functionName, null);
                    //Wywołanie metody "Insert_Mix_Paym_Data", ładującej nagłówek płatności mieszanej do IFS.
                    HashMap<String, String> hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
                    if (hmResult != null) {
                        // Procedure results come back keyed by the OUT names set in the parameter
                        // list. This id links the two lines and the import to the header just
                        // created.
                        String mixedPaymentId = hmResult.get("mixed_payment_id_");
                        String result = hmResult.get("proc_result_");
                        // The chain goes on only on the exact text TRUE. Any other value stops it,
                        // with the step named in sError and both context keys set to the failed
                        // state.
                        if (result.equals("TRUE")) {
                            functionName = "Insert_Mix_Paym_Lump_Sum_Data";
                            //dodatkowe parametry dla metody "Insert_Mix_Paym_Lump_Sum_Data"
                            HashMap<String, String> dodatkoweParametry = new HashMap<>();
                            // The same map is reused for both lines and the import. Each of those
                            // builders reads mixedPaymentId from it.
                            dodatkoweParametry.put("mixedPaymentId", mixedPaymentId);
                            //Wywołanie metody "Insert_Mix_Paym_Lump_Sum_Data", ładującej do IFS pierwszą linię transakcji zaliczki (zaliczka).
                            parameters = ustawienieParametrowDlaIFS(processContextMap, functionName + "1", dodatkoweParametry);
                            hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
                            if (hmResult != null) {
                                String result2 = hmResult.get("proc_result_");
                                if (result2.equals("TRUE")) {
                                    //Wywołanie metody "Insert_Mix_Paym_Lump_Sum_Data", ładującej do IFS drugą linię transakcji zaliczki (rozliczenie zaliczki).
                                    functionName = "Insert_Mix_Paym_Lump_Sum_Data";
                                    // Suffix 2 makes the builder send the same amounts negated, so
                                    // the second line offsets the first.
                                    parameters = ustawienieParametrowDlaIFS(processContextMap, functionName + "2", dodatkoweParametry);
                                    hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
                                    if (hmResult != null) {
                                        String result3 = hmResult.get("proc_result_");
                                        if (result3.equals("TRUE")) {
                                            //Wywołanie metody "Import_Mix_Payments", potwierdzającej transakcję płatności mieszanej w IFS.
                                            functionName = "Import_Mix_Payments";
                                            // Reuses dodatkoweParametry. The import branch of the
                                            // builder needs only the company and the mixed payment
                                            // id as inputs.
                                            parameters = ustawienieParametrowDlaIFS(processContextMap, functionName, dodatkoweParametry);
                                            hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
                                            if (hmResult != null) {
                                                String result4 = hmResult.get("proc_result_");
                                                if (result4.equals("TRUE")) {
                                                    String info = hmResult.get("voucher_info_");
                                                    // The voucher text is split on single spaces, and
                                                    // its third and fourth tokens are taken as type and
                                                    // number. For example, "a b X 7" gives typPk X and
                                                    // numerPk 7. With fewer than four tokens, indexing
                                                    // throws and the catch below handles it.
                                                    String[] temp = info.split(" ");
                                                    String typPk = temp[2];
                                                    String numerPk = temp[3];
                                                    processContextMap.put("typPk", typPk);
                                                    processContextMap.put("nrPk", numerPk);
                                                    // The row is written before the context is updated,
                                                    // so a later run of this step finds it and skips a
                                                    // second export. A failed insert marks the export as
                                                    // failed, as a later run would export it again.
                                                    if (ZapiszOdebraneDaneWBazie(idWniosku, typPk, numerPk)) {
                                                        processContextMap.put("dzialanie", "UDANY EKSPORT");
                                                        processContextMap.put("status", "Gotowy do rozliczenia");
                                                    }
                                                    else {
                                                        sError = "Wniosek zarejestrowano w IFS, ale nie udało się zapisać w bazie jego typu i numeru PK. Ponowny eksport zarejestruje go w IFS drugi raz.";
                                                        processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                                        processContextMap.put("status", "Błąd rejestracji IFS");

                                                        log.error(sError);
                                                    }
                                                    
                                                    // Set on both outcomes of the insert, so the
                                                    // activity gets a comment with the voucher type and
                                                    // number even when a failure text is also recorded.
                                                    komentarzPoEksporcie = "Wniosek zarejestrowany w IFS. Typ PK: ".concat(typPk).concat("; Numer PK: ").concat(numerPk);
                                                }
                                                else {
                                                    // The three load_* OUT values are copied into the
                                                    // message as they come. A value the procedure did
                                                    // not fill shows up in the text as null.
                                                    sError = "Metoda commitująca płatność mieszaną w IFS zwróciła błąd. LOAD_STATUS_INFO= " + hmResult.get("load_status_info_") + ". LOAD_ERR_MSG_INFO= " + hmResult.get("load_err_msg_info_") + ". LOAD_ORA_MSG_INFO=" + hmResult.get("load_ora_msg_info_");
                                                    processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                                    processContextMap.put("status", "Błąd rejestracji IFS");

                                                    log.error(sError);
                                                }
                                            }
                                            else {
                                                sError = "Wykonanie metody commitującej płatność mieszaną w IFS nie powiodło się.";
                                                processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                                processContextMap.put("status", "Błąd rejestracji IFS");

                                                log.error(sError);
                                            }
                                        }
                                        else {
                                            sError = "Metoda ładująca drugą linię transakcji płatności mieszanej do IFS zwróciła błąd.";
                                            processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                            processContextMap.put("status", "Błąd rejestracji IFS");

                                            log.error(sError);
                                        }
                                    }
                                    else {
                                        sError = "Wykonanie metody dodającej drugą linię transakcji płatności mieszanej do IFS nie powiodło się.";
                                        processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                        processContextMap.put("status", "Błąd rejestracji IFS");

                                        log.error(sError);
                                    }
                                }
                                else {
                                    sError = "Metoda ładująca pierwszą linię transakcji płatności mieszanej do IFS zwróciła błąd.";
                                    processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                    processContextMap.put("status", "Błąd rejestracji IFS");

                                    log.error(sError);
                                }
                            }
                            else {
                                sError = "Wykonanie metody dodającej pierwszą linię transakcji płatności mieszanej do IFS nie powiodło się.";
                                processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                                processContextMap.put("status", "Błąd rejestracji IFS");

                                log.error(sError);
                            }
                        }
                        else {
                            sError = "Metoda ładująca nagłówek płatności mieszanej do IFS zwróciła błąd.";
                            processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                            processContextMap.put("status", "Błąd rejestracji IFS");

                            log.error(sError);
                        }
                    }
                    else {
                        sError = "Wykonanie metody ładującej nagłówek płatności mieszanej do IFS nie powiodło się.";
                        processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                        processContextMap.put("status", "Błąd rejestracji IFS");

                        log.error(sError);
                    }
                }
                catch (Exception e) {
                    sError = "Wystąpił błąd połączenia z IFS. Nie udało się zarejestrować płatności.";
                    processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
                    processContextMap.put("status", "Błąd rejestracji IFS");

                    log.error(sError);
                }
                finally {
                    // Runs on every path once a connection was obtained, so success, an error
                    // result and an exception all release it.
                    if (con != null) {
                        IntegrationIFS.disconnect(con);
                    }
                }
            }
            

            // Null when the export failed and on every error path before the voucher was read. On
            // the skip path it is set together with sError, so that run writes two comments.
            if (komentarzPoEksporcie != null) {
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                // Comments are filed under the author admin and carry the current time in
                // milliseconds.
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", komentarzPoEksporcie, lTime);
                dbm.addComments(ctComment);
            }

            // Writes all the context changes in one call. It runs on failed exports too, so
            // failure states reach the process. It does not run if an exception reached the outer
            // catch.
            wfProcess.set_process_context(t, processContextMap);
        }
        catch (Exception e) {
            // Exception text is appended after a newline. Context changes made before the
            // exception are not saved.
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            log.error(e.getMessage(), e);
        }
        finally {
            // Runs after the outer catch too, so any failure that set sError, including the
            // generic one, ends up as a comment.
            if (sError != null) {
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
                dbm.addComments(ctComment);
            }
        }

        log.trace("*************** P0031PaymentRegistration finished ********");
    }

    /**
     * Returns an ordered list of two-element arrays. An input is {value, "IN"}, and an output is
     * {name, "OUT"}, where the name is the key later read from the result map. The list order is
     * the order passed to executeProcedure. nazwaFunkcji picks the layout. An unknown name returns
     * null. Every value is computed first, even those the chosen layout does not use.
     */
    private static ArrayList<Object[]> ustawienieParametrowDlaIFS(Map<String, Object> pMapa, String nazwaFunkcji, HashMap<String, String> additional) {
        String spolka = (String) pMapa.get("spolka");
        String statementNumber = (String) pMapa.get("idWniosku");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dataWniosku = new Date();
        try {
            // The request date must be in yyyy-MM-dd form. If it is missing or unparsable, the
            // error is logged and the current date is used for every date below.
            dataWniosku = sdf.parse((String) pMapa.get("dataWniosku"));
        }
        catch (Exception e) {
            log.error("Nie udało się pobrać i przetworzyć daty wniosku!");
            log.error(e.getMessage(), e);
        }
        // The same request date feeds the header date, the voucher date, the line date and the
        // planned due date.
        java.sql.Date mixedPaymentDate = new java.sql.Date(dataWniosku.getTime());
        float openingBalance = 0;
        float closingBalance = 0;
        float openBalAccCurr = 0;
        float closeBalAccCurr = 0;
        // The context value must be a Double. Any other type or null throws on the cast, which
        // ends the export through the caller's catch.
        double currencyRate = (double) pMapa.get("kursWaluty");
        // A divisor of 1 means the domestic amount is just the advance amount times the rate.
        double divFactor = 1;
        Integer voucherNoRef = null;
        String userGroupRef = "MPM";
        java.sql.Date voucherDateRef = new java.sql.Date(dataWniosku.getTime());
        String voucherTypeRef = "ZAL";
        // Built from the advance series and the real name looked up for the employee id, joined by
        // the word dla.
        String voucherText = (String) pMapa.get("seriaZaliczki") + " dla " + Tools.GetRealUserName((String) pMapa.get("idPracownika"));
        int balanceMethod = 1;
        String currency = (String) pMapa.get("walutaZaliczki");
        String currencyType = "1";
        String shortName = "ROZL.ZAL.";
        String status = "NEW";
        String commit = "TRUE";
        java.sql.Date lumpSumTransDate = new java.sql.Date(dataWniosku.getTime());
        // Rounds the advance to two decimals. For example, 1234.567 times 100 gives 123456.7,
        // which rounds to 123457 and divides back to 1234.57.
        double currencyAmount = new Double(Math.round((double) pMapa.get("kwotaZaliczki") * 100)) / 100;
        log.debug("CURR.AMOUNT: " + currencyAmount);
        // Converts the rounded amount and rounds again. With 1234.57 and a rate of 4.3, the
        // product is 5308.651, so 530865.1 rounds to 530865, giving 5308.65.
        double domAmount = new Double(Math.round((currencyAmount * currencyRate / divFactor) * 100)) / 100;
        log.debug("DOM.AMOUNT: " + domAmount);
        // The cash account amount always equals the domestic amount in both lines.
        double cashAccAmount = domAmount;
        String text = (String) pMapa.get("celZaliczki");
        String completelyMatched = "FALSE";
        Double unmatchedAmount = null;
        String orderId = "";
        String mixedPaymentTransType = "ENTERSUPPLIERPAYMENT";
        String wayId = "";
        //Ustawienie identyfikatora pracownika (w IFS). Jeżeli pracownik istnieje, to identyfikator przyjmuje jego numer. W przeciwnym przypadku wartość pusta (string).
        String identity = "";
        new DBManagement();
        UserFinder userFinder = FinderFactory.getUserFinder();
        // Looks up the employee by the idPracownika user name. When found, their number is sent as
        // the party identity. When not found, an empty string is sent.
        User user = userFinder.findByUserName((String) pMapa.get("idPracownika"));
        if (user != null) {
            identity = user.getNumber();
        }
        String partyType = "SUPPLIER";
        Integer prelProjectActivityId = null;
        String prelCodeA = "";
        String prelCodeB = "";
        String prelCodeC = "";
        String prelCodeD = "";
        String prelCodeE = "";
        String prelCodeF = "";
        String prelCodeG = "";
        String prelCodeH = "";
        String prelCodeI = "";
        String prelCodeJ = "";
        String ledgerItemSeriesId = "";
        String ledgerItemId = "";
        int ledgerItemVersion = 1;
        Integer proposalId = null;
        String paymentInAdvance = "";
        String orderReference = "";
        String vatCode = "";
        Integer vatCurrAmount = null;
        Integer vatDomAmount = null;
        Integer pwiId = null;
        String orderItemId = "";
        String cashDocPrinted = "FALSE";
        String cashDocIdentity = "";
        String cashDocCancel = "FALSE";
        Integer cancelCurrAmount = null;
        Integer cancelAmount = null;
        String cashDocSeriesId = "";
        String cashDocNo = "";
        String isNew = "";
        String onAccountSeriesNo = "";
        String onAccountSeriesNo2 = "";
        Integer onAccountVersion = null;
        java.sql.Date planDueDate = new java.sql.Date(dataWniosku.getTime());
        String status2 = "NEW";

        ArrayList<Object[]> parameters = new ArrayList<>();

        // The header layout has mixed_payment_id_ as its second position and proc_result_ before
        // the closing commit flag.
        if (nazwaFunkcji.equals("Insert_Mix_Paym_Data")) {
            parameters.add(new Object[] { spolka, "IN" });
            parameters.add(new Object[] { "mixed_payment_id_", "OUT" });
            parameters.add(new Object[] { statementNumber, "IN" });
            parameters.add(new Object[] { mixedPaymentDate, "IN" });
            parameters.add(new Object[] { openingBalance, "IN" });
            parameters.add(new Object[] { closingBalance, "IN" });
            parameters.add(new Object[] { openBalAccCurr, "IN" });
            parameters.add(new Object[] { closeBalAccCurr, "IN" });
            parameters.add(new Object[] { currencyRate, "IN" });
            parameters.add(new Object[] { divFactor, "IN" });
            parameters.add(new Object[] { voucherNoRef, "IN" });
            parameters.add(new Object[] { userGroupRef, "IN" });
            parameters.add(new Object[] { voucherDateRef, "IN" });
            parameters.add(new Object[] { voucherTypeRef, "IN" });
            parameters.add(new Object[] { voucherText, "IN" });
            parameters.add(new Object[] { balanceMethod, "IN" });
            parameters.add(new Object[] { currency, "IN" });
            parameters.add(new Object[] { currencyType, "IN" });
            parameters.add(new Object[] { shortName, "IN" });
            parameters.add(new Object[] { status, "IN" });
            parameters.add(new Object[] { "proc_result_", "OUT" });
            parameters.add(new Object[] { commit, "IN" });

        }
        else if (nazwaFunkcji.equals("Insert_Mix_Paym_Lump_Sum_Data1")) {
            // First line: transaction number 1, a positive amount and a fixed on-account series
            // id.
            int lumpSumTransNo = 1;
            String onAccountSeriesId = "DZ-PR8";

            parameters.add(new Object[] { spolka, "IN" });
            // Null additional here throws, which is why execute always passes the map for this
            // name.
            parameters.add(new Object[] { additional.get("mixedPaymentId"), "IN" });
            parameters.add(new Object[] { "lump_sum_trans_id_", "OUT" });
            parameters.add(new Object[] { lumpSumTransNo, "IN" });
            parameters.add(new Object[] { lumpSumTransDate, "IN" });
            parameters.add(new Object[] { currencyRate, "IN" });
            parameters.add(new Object[] { divFactor, "IN" });
            parameters.add(new Object[] { currencyAmount, "IN" });
            parameters.add(new Object[] { domAmount, "IN" });
            parameters.add(new Object[] { cashAccAmount, "IN" });
            parameters.add(new Object[] { text, "IN" });
            parameters.add(new Object[] { completelyMatched, "IN" });
            parameters.add(new Object[] { unmatchedAmount, "IN" });
            parameters.add(new Object[] { orderId, "IN" });
            parameters.add(new Object[] { mixedPaymentTransType, "IN" });
            parameters.add(new Object[] { wayId, "IN" });
            parameters.add(new Object[] { identity, "IN" });
            parameters.add(new Object[] { partyType, "IN" });
            parameters.add(new Object[] { currency, "IN" });
            parameters.add(new Object[] { prelProjectActivityId, "IN" });
            parameters.add(new Object[] { prelCodeA, "IN" });
            parameters.add(new Object[] { prelCodeB, "IN" });
            parameters.add(new Object[] { prelCodeC, "IN" });
            parameters.add(new Object[] { prelCodeD, "IN" });
            parameters.add(new Object[] { prelCodeE, "IN" });
            parameters.add(new Object[] { prelCodeF, "IN" });
            parameters.add(new Object[] { prelCodeG, "IN" });
            parameters.add(new Object[] { prelCodeH, "IN" });
            parameters.add(new Object[] { prelCodeI, "IN" });
            parameters.add(new Object[] { prelCodeJ, "IN" });
            parameters.add(new Object[] { ledgerItemSeriesId, "IN" });
            parameters.add(new Object[] { ledgerItemId, "IN" });
            parameters.add(new Object[] { ledgerItemVersion, "IN" });
            parameters.add(new Object[] { proposalId, "IN" });
            parameters.add(new Object[] { paymentInAdvance, "IN" });
            parameters.add(new Object[] { orderReference, "IN" });
            parameters.add(new Object[] { vatCode, "IN" });
            parameters.add(new Object[] { vatCurrAmount, "IN" });
            parameters.add(new Object[] { vatDomAmount, "IN" });
            parameters.add(new Object[] { pwiId, "IN" });
            parameters.add(new Object[] { orderItemId, "IN" });
            parameters.add(new Object[] { cashDocPrinted, "IN" });
            parameters.add(new Object[] { cashDocIdentity, "IN" });
            parameters.add(new Object[] { cashDocCancel, "IN" });
            parameters.add(new Object[] { cancelCurrAmount, "IN" });
            parameters.add(new Object[] { cancelAmount, "IN" });
            parameters.add(new Object[] { cashDocSeriesId, "IN" });
            parameters.add(new Object[] { cashDocNo, "IN" });
            parameters.add(new Object[] { isNew, "IN" });
            parameters.add(new Object[] { onAccountSeriesId, "IN" });
            parameters.add(new Object[] { onAccountSeriesNo, "IN" });
            parameters.add(new Object[] { onAccountSeriesNo2, "IN" });
            parameters.add(new Object[] { onAccountVersion, "IN" });
            parameters.add(new Object[] { planDueDate, "IN" });
            parameters.add(new Object[] { status2, "IN" });
            parameters.add(new Object[] { "proc_result_", "OUT" });
            parameters.add(new Object[] { commit, "IN" });
        }
        else if (nazwaFunkcji.equals("Insert_Mix_Paym_Lump_Sum_Data2")) {
            int lumpSumTransNo = 2;
            String temp = (String) pMapa.get("seriaZaliczki");
            // The series id is the text before the first " - " in seriaZaliczki, so "AB - 5" gives
            // AB. Without that separator, indexOf gives -1 and substring throws.
            String onAccountSeriesId = temp.substring(0, temp.indexOf(" - "));

            parameters.add(new Object[] { spolka, "IN" });
            parameters.add(new Object[] { additional.get("mixedPaymentId"), "IN" });
            parameters.add(new Object[] { "lump_sum_trans_id_", "OUT" });
            parameters.add(new Object[] { lumpSumTransNo, "IN" });
            parameters.add(new Object[] { lumpSumTransDate, "IN" });
            parameters.add(new Object[] { currencyRate, "IN" });
            parameters.add(new Object[] { divFactor, "IN" });
            // The currency, domestic and cash account amounts are negated: 1234.57 in the first
            // line becomes -1234.57 here.
            parameters.add(new Object[] { (-1) * (currencyAmount), "IN" });
            parameters.add(new Object[] { (-1) * (domAmount), "IN" });
            parameters.add(new Object[] { (-1) * (cashAccAmount), "IN" });
            parameters.add(new Object[] { text, "IN" });
            parameters.add(new Object[] { completelyMatched, "IN" });
            parameters.add(new Object[] { unmatchedAmount, "IN" });
            parameters.add(new Object[] { orderId, "IN" });
            parameters.add(new Object[] { mixedPaymentTransType, "IN" });
            parameters.add(new Object[] { wayId, "IN" });
            parameters.add(new Object[] { identity, "IN" });
            parameters.add(new Object[] { partyType, "IN" });
            parameters.add(new Object[] { currency, "IN" });
            parameters.add(new Object[] { prelProjectActivityId, "IN" });
            parameters.add(new Object[] { prelCodeA, "IN" });
            parameters.add(new Object[] { prelCodeB, "IN" });
            parameters.add(new Object[] { prelCodeC, "IN" });
            parameters.add(new Object[] { prelCodeD, "IN" });
            parameters.add(new Object[] { prelCodeE, "IN" });
            parameters.add(new Object[] { prelCodeF, "IN" });
            parameters.add(new Object[] { prelCodeG, "IN" });
            parameters.add(new Object[] { prelCodeH, "IN" });
            parameters.add(new Object[] { prelCodeI, "IN" });
            parameters.add(new Object[] { prelCodeJ, "IN" });
            parameters.add(new Object[] { ledgerItemSeriesId, "IN" });
            parameters.add(new Object[] { ledgerItemId, "IN" });
            parameters.add(new Object[] { ledgerItemVersion, "IN" });
            parameters.add(new Object[] { proposalId, "IN" });
            parameters.add(new Object[] { paymentInAdvance, "IN" });
            parameters.add(new Object[] { orderReference, "IN" });
            parameters.add(new Object[] { vatCode, "IN" });
            parameters.add(new Object[] { vatCurrAmount, "IN" });
            parameters.add(new Object[] { vatDomAmount, "IN" });
            parameters.add(new Object[] { pwiId, "IN" });
            parameters.add(new Object[] { orderItemId, "IN" });
            parameters.add(new Object[] { cashDocPrinted, "IN" });
            parameters.add(new Object[] { cashDocIdentity, "IN" });
            parameters.add(new Object[] { cashDocCancel, "IN" });
            parameters.add(new Object[] { cancelCurrAmount, "IN" });
            parameters.add(new Object[] { cancelAmount, "IN" });
            parameters.add(new Object[] { cashDocSeriesId, "IN" });
            parameters.add(new Object[] { cashDocNo, "IN" });
            parameters.add(new Object[] { isNew, "IN" });
            parameters.add(new Object[] { onAccountSeriesId, "IN" });
            parameters.add(new Object[] { onAccountSeriesNo, "IN" });
            parameters.add(new Object[] { onAccountSeriesNo2, "IN" });
            parameters.add(new Object[] { onAccountVersion, "IN" });
            parameters.add(new Object[] { planDueDate, "IN" });
            parameters.add(new Object[] { status2, "IN" });
            parameters.add(new Object[] { "proc_result_", "OUT" });
            parameters.add(new Object[] { commit, "IN" });
        }
        else if (nazwaFunkcji.equals("Import_Mix_Payments")) {
            // The import takes only the company, the mixed payment id and two flags as inputs. The
            // rest are outputs: the result, the load diagnostics and voucher_info_.
            parameters.add(new Object[] { spolka, "IN" });
            parameters.add(new Object[] { additional.get("mixedPaymentId"), "IN" });
            parameters.add(new Object[] { "new_mixed_payment_id_", "OUT" });
            parameters.add(new Object[] { "proc_result_", "OUT" });
            parameters.add(new Object[] { commit, "IN" });
            parameters.add(new Object[] { "load_level_info_", "OUT" });
            parameters.add(new Object[] { "load_phase_info_", "OUT" });
            parameters.add(new Object[] { "load_key_info_", "OUT" });
            parameters.add(new Object[] { "load_status_info_", "OUT" });
            parameters.add(new Object[] { "load_err_msg_info_", "OUT" });
            parameters.add(new Object[] { "load_ora_msg_info_", "OUT" });
            parameters.add(new Object[] { "voucher_info_", "OUT" });
            // A second TRUE flag, separate from commit, is passed as the last input.
            parameters.add(new Object[] { "TRUE", "IN" });
        }
        else {
            // Callers use only the four known names, so this branch is reached only for a name
            // outside those four.
            return null;
        }

        return parameters;
    }

    /**
     * Returns the stored typ_pk and nr_pk for the request, or null when no row matches. A failed
     * query is thrown on. If several rows match, the last one read wins.
     */
    private static Map<String, String> SprawdzCzyWyslanoWczesniej(String idWniosku) {
        Map<String, String> mapa = null;
        String status = "";
        Connection conn = null;
        PreparedStatement stat = null;
        try {
            InitialContext initialContext = new InitialContext();
            // The workflow's own database is reached through the JNDI name PlusWorkflowResource,
            // not through the remote connection.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");

            conn = dataSource.getConnection();

            // Bound as a parameter, so idWniosku is passed as a value. A null id matches no row
            // with the = comparison.
            String sQuery = "SELECT id_wniosku, typ_pk, nr_pk FROM pm_cust_wnioski_zal_del WHERE id_wniosku=?";
            stat = conn.prepareStatement(sQuery);
            stat.setString(1, idWniosku);

            log.debug(sQuery);
            ResultSet rsWynik = stat.executeQuery();
            log.debug("Query executed");
            while (rsWynik.next()) {
                // A new map is made per row, so the map returned holds only the last row's values.
                mapa = new HashMap<>();
                mapa.put("typ_pk", rsWynik.getString("typ_pk"));
                mapa.put("nr_pk", rsWynik.getString("nr_pk"));
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Wrapped in a RuntimeException so execute's outer catch ends the step before any
            // export is tried.
            throw new RuntimeException(e);
        }
        finally {
            // The statement is closed before the connection. A failure to close is only logged, so
            // it cannot replace the result or the exception.
            try {
                if (stat != null) {
                    stat.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        return mapa;
    }

    /**
     * Records the voucher type and number IFS returned for the request. This is the row the skip
     * check looks for on later runs. Exceptions are logged and not passed on: false tells of them.
     */
    private static boolean ZapiszOdebraneDaneWBazie(String idWniosku, String typPk, String nrPk) {
        Connection conn = null;
        PreparedStatement stat = null;
        try {
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");

            conn = dataSource.getConnection();

            // The id column takes its database default. Nothing here checks for an existing row,
            // so each call adds one.
            String sQuery = "INSERT INTO pm_cust_wnioski_zal_del(id,id_wniosku, typ_pk, nr_pk) VALUES(DEFAULT,?,?,?)";
            stat = conn.prepareStatement(sQuery);
            stat.setString(1, idWniosku);
            stat.setString(2, typPk);
            stat.setString(3, nrPk);

            log.debug(sQuery);
            // The row count is not checked. Only an exception counts as failure.
            stat.executeUpdate();
            log.debug("Query executed");
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        finally {
            try {
                if (stat != null) {
                    stat.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Closing failures are logged and do not change the return value, since the insert has
            // already run.
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // Reached only when the try block finished without an exception, because the catch returns
        // false first.
        return true;
    }
}
