/*
 * Runs as an automatic workflow task that, depending on the process variable Action, mails a
 * reinvoicing notice, an investment notice or both, then rewrites Action to pick the next
 * transition. execute reads the activity and process context maps through the Shark transaction.
 * It calls sendInfo once per matching notice, with that notice's template, subject and recipient
 * table, and finally writes Action into both maps and saves them. sendInfo fills a mail template
 * with three values and sends it to the addresses listed for the invoice's company. Errors are
 * logged and reported as a comment on the activity instead of being rethrown.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Automatyczne zadanie do wysłania informacji o refakturze lub inwestycji.
 */
public class SendReinvoicingOrInvestmentInfo
{
    public static Logger log = Logger.getLogger(SendReinvoicingOrInvestmentInfo.class);

    /**
     * Nazwa szablonu ogłoszenia dla informacji o refakturze.
     */
    public static final String REINVOICING_INFO_TEMPLATE_NAME = "PF - Informacja o refakturze";

    /**
     * Temat e-maila o informacji o refakturze.
     */
    public static final String REINVOICING_INFO_EMAIL_SUBJECT = "[PlusWorkflow] Informacja o refakturze.";

    /**
     * Tabela wirtualna z adresami e-mail osób odpowiedzialnych za informowanie z refakturze(czy są refaktury dla danej spółki).
     */
    public static final String REINVOICING_INFO_TABLE = "pf_adresy_email_osob_odpowiedzialnych_za_refakture";

    /**
     * Kolumny z tabeli REINVOICING_INFO_TABLE.
     */
    public static final String[] REINVOICING_INFO_TABLE_COLUMNS = new String[] { "symbol_spolki", "adres_email" };

    /**
     * Nazwa szablonu ogłoszenia dla informacji o inwestycji.
     */
    public static final String INVESTMENT_INFO_TEMPLATE_NAME = "PF - Informacja o inwestycji";

    /**
     * Temat e-maila o informacji o inwestycji.
     */
    public static final String INVESTMENT_INFO_EMAIL_SUBJECT = "[PlusWorkflow] Informacja o inwestycji.";

    /**
     * Tabela wirtualna z adresami e-mail osób odpowiedzialnych za informowanie z inwestycji(czy są inwestycje dla danej spółki).
     */
    public static final String INVESTMENT_INFO_TABLE = "pf_adresy_email_osob_odpowiedzialnych_za_inwestycje";

    /**
     * Kolumny z tabeli INVESTMENT_INFO_TABLE.
     */
    public static final String[] INVESTMENT_INFO_TABLE_COLUMNS = new String[] { "symbol_spolki", "adres_email" };

    /**
     * Main method.<br>
     * @param s_processid
     * @param s_activityid
     * @param transaction
     * @throws ClassNotFoundException
     */
    public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
            throws ClassNotFoundException
    {
        //odebranie parametrow
        String processId = (String) s_processid.the_value;
        String activityId = (String) s_activityid.the_value;
        // The three parameters carry their payload in the_value; the transaction is passed to
        // every context-map read and write below.
        SharkTransaction st = (SharkTransaction) transaction.the_value;

        log.info("SendReinvoicingOrInvestmentInfo - processid: " + processId + ", activityid: " + activityId);

        // Declared outside the try so the finally block can write them back; they stay null if
        // fetching throws, and then nothing is saved.
        Map<String, Object> activityContextMap = null;
        Map<String, Object> processContextMap = null;

        //do jakiej akcji przejsc
        String action = "";

        // Stays empty unless the catch block runs, so a comment is added to the activity only on
        // failure.
        String commentText = "";

        try
        {
            log.debug("Pobieranie map kontekstowych zadania i procesu.");
            activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
            processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);

            // Both maps must be non-null and non-empty, otherwise only an error is logged. If both
            // are non-null but one is empty, the finally block still saves them with Action set to
            // an empty string.
            if (activityContextMap != null && activityContextMap.size() > 0 && processContextMap != null && processContextMap.size() > 0)
            {
                log.debug("Pobranie zmiennych: Action.");
                action = (String) processContextMap.get("Action");

                // Fetched once and shared by both sendInfo calls.
                MailConfiguration mailCfg = SystemMailConfiguration.getInstance();

                //pobieranie linku
                String httpLink = Shark.getInstance().getProperties().getProperty("HTTPLink");
                // The HTTPLink property followed by /ShowProcessHistory.do?ProcessId= and the
                // process id; the same value fills the link variable of either notice.
                String link = httpLink + "/ShowProcessHistory.do" + "?ProcessId=" + processId;

                //tylko dania informacji w dwoch przypadkach, gdy: refaktura lub inwestycja
                
                //i-ta wersja - INFORMACJA O REFAKTURZE
                if (action.contains("refakturze"))
                {
                    // Action is matched by substring and the two checks are separate ifs, so an
                    // Action containing both refakturze and inwestycji sends both mails, the
                    // reinvoicing one first.
                    log.debug("Wysłanie informacji o refakturze.");
                    sendInfo(processContextMap, mailCfg, REINVOICING_INFO_TEMPLATE_NAME, REINVOICING_INFO_EMAIL_SUBJECT,
                            REINVOICING_INFO_TABLE, REINVOICING_INFO_TABLE_COLUMNS, link);

                    // refaktura is set to Tak only when the process already defines the variable,
                    // so no new variable is added to processes that lack it. It goes into both
                    // maps so the save in finally persists it.
                    if (processContextMap.get("refaktura") != null)
                    {
                        log.debug("Ustawienie zmiennej Refaktura na Tak.");
                        activityContextMap.put("refaktura", "Tak");
                        processContextMap.put("refaktura", "Tak");
                    }
                    else
                    {
                        log.debug("Zmienna refaktura nie występuje w procesie.");
                    }
                }

                //ii-ta wersja - INFORMACJA O INWESTYCJI
                if (action.contains("inwestycji"))
                {
                    log.debug("Wysłanie informacji o inwestycji.");
                    // Same path as the reinvoicing notice but with the investment template,
                    // subject and address table; no process variable is changed here.
                    sendInfo(processContextMap, mailCfg, INVESTMENT_INFO_TEMPLATE_NAME, INVESTMENT_INFO_EMAIL_SUBJECT,
                            INVESTMENT_INFO_TABLE, INVESTMENT_INFO_TABLE_COLUMNS, link);
                }

                // This combined check rejects every other Action value: the else throws, which
                // routes control to the catch block.
                if (action.contains("refakturze") || action.contains("inwestycji"))
                {
                    //przejscie do zakonczonych
                    action = "koniec_procesu";

                    //przejscie do Potwierdzenie wystawienia noty korekty
                    String noteIsIssuedRegistration = (String) processContextMap.get("wym_n_koryg_rej");
                    String noteIsIssuedSubstantiveDescription = (String) processContextMap.get("wym_n_koryg_os_meryt");
                    String noteIsIssuedTaxAcceptance = (String) processContextMap.get("wym_n_koryg_akc_pod");
                    String noteIsIssuedBookingAcceptance = (String) processContextMap.get("wym_n_koryg_akc_do_ks");
                    String noteIsIssuedBooking = (String) processContextMap.get("wym_n_koryg_ksieg");

                    // Any one of the five flags equal to Tak, ignoring case, overrides the
                    // default. For example, only wym_n_koryg_ksieg = tak gives
                    // potwierdzenie_wystawienia_noty, while all five set to Nie keeps
                    // koniec_procesu.
                    if (noteIsIssuedRegistration.equalsIgnoreCase("Tak")
                            || noteIsIssuedSubstantiveDescription.equalsIgnoreCase("Tak")
                            || noteIsIssuedTaxAcceptance.equalsIgnoreCase("Tak")
                            || noteIsIssuedBookingAcceptance.equalsIgnoreCase("Tak")
                            || noteIsIssuedBooking.equalsIgnoreCase("Tak"))
                    {
                        action = "potwierdzenie_wystawienia_noty";
                    }
                }
                else
                {
                    // Because action was not reassigned, the finally block writes back the same
                    // Action value that was read, after the error comment is added.
                    throw new Exception("Niepoprawna wartość zmiennej Action.");
                }
            }
            else
            {
                log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
            }
        }
        catch (Exception e)
        {
            commentText = "Wystąpił błąd podczas wysyłania informacji o refakturze/inwestycji. "
                    + "Skontaktuj się z administratorem w celu rozwiązania problemu.";
            // A failure inside either sendInfo call also lands here before Action is reassigned,
            // so the finally block saves the value Action held at that moment.
            log.error(e.getMessage(), e);
        }
        finally
        {
            // A failure to add the comment is only logged, so the context maps below are still
            // saved.
            if (!StringUtils.isBlank(commentText))
            {
                try
                {
                    ClientUtils.addComment(processId, activityId, commentText);
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            // Runs on success and on handled errors alike whenever both maps were fetched; Action
            // is put into both maps so the next transition sees the chosen value.
            if (activityContextMap != null && processContextMap != null)
            {
                log.debug("Ustawianie Action na: " + action);
                activityContextMap.put("Action", action);
                processContextMap.put("Action", action);

                log.debug("Zapis mapy kontekstowej zadania i procesu.");
                try
                {
                    // The activity map is saved before the process map. If the first save throws,
                    // the second is skipped; either failure is logged and not rethrown, so execute
                    // still returns normally.
                    SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
                    SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }

                log.debug("Zapis mapy kontenkstowej powiódł się.");
            }
        }

    }

    /**
     * Wysyła informację o refakturze lub inwestycji.<br>
     * @param processContextMap - mapa zawierające zmienne procesowe faktury
     * @param mailCfg - konfiguracja SMTP
     * @param templateName - nazwa szablonu maila
     * @param subject - temat maila
     * @param vTableName - nazwa tabeli adresów e-mail
     * @param vTableColumns - nazwa kolumn adersów-email
     * @param linkToActivity - link do aktywności
     */
    private static void sendInfo(Map<String, Object> processContextMap, MailConfiguration mailCfg, String templateName, String subject,
            String vTableName, String[] vTableColumns, String linkToActivity)
    {
        // Obtained before the template check, even when nothing ends up being sent.
        MailSender mailSender = CufComponentFactory.getMailSender();

        log.debug("Pobieranie  szablonu " + templateName + ", zdefiniowanego dla procesu faktur.");
        DBManagement dbm = new DBManagement();
        // Looked up by template name; when the template is missing or its path is blank, the
        // method returns without sending and without logging.
        DocumentTemplateTable emailTemplate = dbm.getDocumentTemplateByName(templateName);

        if (emailTemplate != null && !StringUtils.isBlank(emailTemplate.getTemplatePath()))
        {
            TemplateMailContent content = new TemplateMailContent();
            content.setTemplatePath(emailTemplate.getTemplatePath());
            content.setSubject(subject);

            // nr_wlasny_dokumentu and nazwa_dostawcy are copied from the process map, null when
            // absent, and link gets the process history address.
            Map<String, String> templateVariablesValues = new HashMap<String, String>();

            templateVariablesValues.put("nr_wlasny_dokumentu", (String) processContextMap.get("nr_wlasny_dokumentu"));
            templateVariablesValues.put("nazwa_dostawcy", (String) processContextMap.get("nazwa_dostawcy"));
            templateVariablesValues.put("link", linkToActivity);

            content.setVariables(templateVariablesValues);

            //pobieranie e-maili osób odpowiedzialnych za refakturę/inwestycję
            List<String> recipients = new ArrayList<String>();

            // Recipients are read only when the virtual table and both of its columns exist;
            // otherwise the list stays empty and no mail goes out.
            if (ClientUtils.checkIfVTableAndVColumnsExists(vTableName, vTableColumns))
            {
                //pobieranie adresów e-mail dla tabeli adresów e-maili
                Map<String, String> conditions = new HashMap<String, String>();
                // Index 0 of the column array is the filter column and index 1 the address column,
                // so the order in the TABLE_COLUMNS constants matters. Only rows whose company
                // symbol equals the process's symbol_spolki are returned.
                conditions.put(vTableColumns[0], (String) processContextMap.get("symbol_spolki"));

                List<Record> records = VRecord.getRecordsWhere(vTableName, conditions);

                for (Record record : records)
                {
                    // Blank addresses are skipped; an address listed in several rows is added once
                    // per row.
                    String emailAddress = (String) record.getValue(vTableColumns[1]);

                    if (!StringUtils.isBlank(emailAddress))
                    {
                        recipients.add(emailAddress);
                    }
                }
            }
            else
            {
                log.debug("Brak tabeli: " + vTableName + " lub jednej z kolumn " + Arrays.asList(vTableColumns).toString() + ".");
            }

            // wysyłanie e-maili
            if (recipients.size() > 0)
            {
                // One send call covers all recipients; with an empty list nothing is sent.
                mailSender.send(mailCfg, content, recipients);
            }
        }
    }
}
