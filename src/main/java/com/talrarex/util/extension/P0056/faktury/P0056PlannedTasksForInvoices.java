package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.extension.P0056.DeltaSystemIntegration;
import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Scheduled jobs that move invoice tasks on from the booking wait and the Delta wait, accepting
 * them as the default administrator.
 */
public class P0056PlannedTasksForInvoices
{
    private static Logger log = Logger.getLogger(P0056PlannedTasksForInvoices.class);
    /**
     * Sprawdza zadania zalegajace na dzialaniu oczekiwanie_na_potwierdzenie_ksiegowania.
     * W przypadku potwierdzenia zaksiegowania przesyla zadanie dalej, w przypadku 
     * niepotwierdzenia ksiegowania wysylka zadanie do ponownego wykonania.
     */
    public static void ProceedDocumentsPendingForBooking()
    {
        //minuty okreslajace termin po ktorym go przekroczeniu sprawdzane sa zadania
        String minuty = "720";
        // deadline = epoch + activated/1000 seconds + @minuty@ minutes, shifted by the database's
        // current timezone, so activated is read as epoch milliseconds. With 720 minutes, a task
        // activated at 08:00 qualifies after 20:00. Only rows in the two listed state codes are
        // picked.
        String query = "SELECT * FROM (" +
                "SELECT " +
                    "(TIMESTAMP('1970-01-01','00.00.00') + (activated/1000) seconds + @minuty@ minutes) + current timezone AS deadline, " +
                    "id, " +
                    "processid " +
                "FROM activities " +
                "WHERE activitydefinitionid='oczekiwanie_na_potwierdzenie_ksiegowania' " +
                "AND state IN ('1000001','1000003')" +
                ")" +
                " AS t1 " +
                "WHERE deadline<CURRENT timestamp";
        
        //podanie minut do zapytania oraz jego wykonanie
        query = query.replace("@minuty@", minuty);
        List<HashMap<String, String>> listOfResults = P0056Tools.executeInternalQuery(query);
        
        //jesli wynikiem zapytania jest null lub pusta lista to nie ma zadan do przetworzenia
        if(listOfResults == null || listOfResults.size() == 0)
        {
            log.info("Brak zadań oczekujących na zaksięgowanie dłużej niż " + minuty + " minut.");
            return;
        }
        
        //***Przetwarzanie zadan***************************************************
        try
        {
            //pobranie dostepu do procesow i zadan
            ProcessService ps = ServiceFactory.getProcessService();
            // Each task has its own try, so a failing task is logged and the loop moves on to the
            // next task, as in the Delta job below.
            ActivityService as = ServiceFactory.getActivityService();

            for(HashMap<String, String> oneResult: listOfResults)
            {
                try
                {
                //pobranie podstawowych informacji na temat procesu i zadania
                String processId = oneResult.get("PROCESSID");
                // Keys are read in upper case; a result keyed any other way gives null ids here.
                String activityId = oneResult.get("ID");
                
                log.trace("Przetwarzanie zadania - proces: " + processId + ", zadanie: " + activityId);

                //pobieranie obiektu zadania aby poznac jego pelny stan
                Activity activity = as.getActivity(processId, activityId);
                //pobranie zmiennych procesowych oraz przypisanie ich do tablicy
                Map<String, Object> activityContext = as.getActivityContext(processId, activityId);
                String id_dokumentu = (String)activityContext.get("id_dokumentu");
                String id_typu_kosztu = (String)activityContext.get("id_typu_kosztu");
                String nr_faktury = (String)activityContext.get("nr_faktury_iscala");
                String nr_dostawcy = (String)activityContext.get("nr_dostawcy");
                // id_typu_kosztu is compared only when the document is found, and must then be
                // non-null.
                String data_wystawienia_faktury = (String)activityContext.get("data_wystawienia_faktury");
                
                //sprawdzenie umieszczenia dokumentu w systemie iScala
                Boolean exist = IScalaSystemIntegration.checkIfDocumentExistInIScala(nr_dostawcy, nr_faktury, data_wystawienia_faktury);
                
                //zmienne okreslajace status faktury i dalsza dzialanie
                String status = "";
                String akcja = "";
                
                //jesli wystapil blad wykonywania funkcji to nie robimy nic dalej i przejdziemy do nastepnej faktury
                if(exist == null)
                {
                    // The task is left untouched, so later runs keep selecting it until iScala
                    // gives a definite answer.
                    log.info("Sprawdzanie dokumentu w iScala zwróciło niepoprawną wartość. Dokument: " + nr_faktury + ";" + nr_dostawcy + ";" + data_wystawienia_faktury);
                    continue;
                }
                else if(exist == true)
                {
                    // Only cost type ids "9" and "10" mark the invoice in Delta. This happens
                    // before acceptance, so a later failed acceptance still leaves the Delta mark
                    // in place.
                    akcja = "ok";
                    status = "Faktura zaksięgowana";
                    //jesli id to cos innego niz 9 lub 10 to nie musimy oznaczac w systemie delta wartosci zafakturowanych
                    if(id_typu_kosztu.compareTo("9") == 0 || id_typu_kosztu.compareTo("10") == 0)
                        DeltaSystemIntegration.markInvoiceAsBooked(id_dokumentu);
                }
                else
                {
                    akcja = "error";
                    // "error" is set when iScala still lacks the document after the wait.
                    status = "Poprawa faktury po nieudanym księgowaniu";
                }
                
                //ustawienie wartosci w tablicy
                activityContext.put("status_faktury", status);
                // Only the local map changes here; the values reach the process through
                // setProcessContext and the acceptance below. Tasks in neither NOT_STARTED nor
                // RUNNING state get no update.
                activityContext.put("akcja", akcja);                

                //sprawdzenie stanu zadania i wykonanie odpowiedniego dzialania
                if(activity.getState() == ActivityState.NOT_STARTED)
                {
                    // A task not yet started is first opened with the administrator credentials
                    // from the Shark properties. The context is stored before acceptance in both
                    // branches.
                    String openUserName = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
                    String openUserPassword = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
                    //otwarcie zadania
                    as.openActivity(openUserName, openUserPassword, processId, activityId);
                    //stworzenie formatki akceptacji
                    AcceptationDefinition ad = new AcceptationDefinition(processId, activityId, "admin", "");
                    //przypisanie do procesu danych
                    ps.setProcessContext(processId, activityContext);
                    //przypisanie do akceptacji danych
                    ad.setContextMap(activityContext);
                    //akceptacja zadania
                    as.acceptActivity(ad);
                }
                else if(activity.getState() == ActivityState.RUNNING)
                {
                    //stworzenie formatki akceptacji
                    AcceptationDefinition ad = new AcceptationDefinition(processId, activityId, "admin", "");
                    //przypisanie do procesu danych
                    ps.setProcessContext(processId, activityContext);
                    //przypisanie do akceptacji danych
                    ad.setContextMap(activityContext);
                    //akceptacja zadania
                    as.acceptActivity(ad);
                }
                }
                catch(Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Sprawdza zadania zalegajace na dzialaniu oczekiwanie_na_dane_z_systemu_delta.
     * W przypadku ustawienia w systemie delta wartosci zafakturowanych przerzuca dalej zadanie.
     */
    public static void ProceedDocumentsPendingForDelta()
    {
        //query wyciagajace wszystkie zadania dla procesu Dane faktury czekajace na akcję
        String query = "SELECT id, processid FROM activities WHERE activitydefinitionid='oczekiwanie_na_dane_z_systemu_delta' AND state IN ('1000001','1000003')";
        
        //wykonanie zapytania
        List<HashMap<String, String>> listOfResults = P0056Tools.executeInternalQuery(query);
        
        //jesli wynikiem zapytania jest null lub pusta lista to nie ma zadan do przetworzenia
        if(listOfResults == null || listOfResults.size() == 0)
        {
            log.info("Brak zadań oczekujących na dane z systemu Delta.");
            return;
        }
        
        //***Przetwarzanie zadan***************************************************
        //pobranie dostepu do procesow i zadan
        ProcessService ps = ServiceFactory.getProcessService();
        // There is no age limit here: every task in the two state codes is checked on each run.
        ActivityService as = ServiceFactory.getActivityService();

        //przejscie po liscie wynikow
        for(HashMap<String, String> oneResult: listOfResults)
        {
            // The try is per task, so a failure is logged and the loop moves on to the next task.
            try
            {
                //pobranie podstawowych informacji na temat procesu i zadania
                String processId = oneResult.get("PROCESSID");
                // Keys are read in upper case; other key spellings give null ids.
                String activityId = oneResult.get("ID");

                log.trace("Przetwarzanie zadania - proces: " + processId + ", zadanie: " + activityId);

                //pobieranie obiektu zadania aby poznac jego pelny stan
                Activity activity = as.getActivity(processId, activityId);
                //pobranie zmiennych procesowych oraz przypisanie ich do tablicy
                Map<String, Object> activityContext = as.getActivityContext(processId, activityId);
                String id_dokumentu = (String)activityContext.get("id_dokumentu");

                // Unboxed in the check below, so a null answer throws and skips only this task. A
                // task not yet ready stays waiting for a later run.
                Boolean readyForAcceptation = DeltaSystemIntegration.checkIfInvoiceReadyForAcceptation(id_dokumentu);

                //jesli faktura jest gotowa do akceptacji
                if(readyForAcceptation)
                {
                    //pobranie danych z systemu delta
                    boolean getDataOk = DeltaSystemIntegration.getInvoiceDataFromDelta(activityContext);

                    //jesli procesowi nie udalo sie pobrac danych i zaktualizowac procesu to dodajemy komentarz do procesu
                    //i przechodzimy do wykonywania kolejnego procesu
                    if(getDataOk == false)
                    {
                        // The task is not accepted, so a later run tries it again and adds another
                        // comment each time it fails.
                        log.error("Nie udało się uaktualnić procesu danymi z systemu Delta. Dalsze przetwarzanie zostanie pominięte.");

                        Date dDate = new Date();
                        // The comment time is the current time in epoch milliseconds.
                        Long lTime = dDate.getTime();
                        String commentMessage = "Nie udało się uaktualnić procesu danymi z systemu Delta. Skontaktuj się z administratorem.";
                        CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", commentMessage, lTime);
                        CommentDAO.addComment(ctComment);

                        continue;
                    }

                    log.debug("Pomyślnie uaktualniono proces danymi z systemu Delta.");

                    // akcja is set only after the Delta data are in the context, so the accepted
                    // task carries both.
                    activityContext.put("akcja", "do_akceptacji");

                    //sprawdzenie stanu zadania i wykonanie odpowiedniego dzialania
                    if(activity.getState() == ActivityState.NOT_STARTED)
                    {
                        // As in the booking job, a task not yet started is opened with
                        // administrator credentials before acceptance.
                        String openUserName = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
                        String openUserPassword = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
                        //otwarcie zadania
                        as.openActivity(openUserName, openUserPassword, processId, activityId);
                        //stworzenie formatki akceptacji
                        AcceptationDefinition ad = new AcceptationDefinition(processId, activityId, "admin", "");
                        //przypisanie do procesu danych
                        ps.setProcessContext(processId, activityContext);
                        //przypisanie do akceptacji danych
                        ad.setContextMap(activityContext);
                        //akceptacja zadania
                        as.acceptActivity(ad);
                    }
                    else if(activity.getState() == ActivityState.RUNNING)
                    {
                        //stworzenie formatki akceptacji
                        AcceptationDefinition ad = new AcceptationDefinition(processId, activityId, "admin", "");
                        //przypisanie do procesu danych
                        ps.setProcessContext(processId, activityContext);
                        //przypisanie do akceptacji danych
                        ad.setContextMap(activityContext);
                        //akceptacja zadania
                        as.acceptActivity(ad);
                    }
                }
            }
            catch(Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }
}
