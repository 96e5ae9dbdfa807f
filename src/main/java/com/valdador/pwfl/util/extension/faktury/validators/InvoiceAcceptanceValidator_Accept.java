package com.valdador.pwfl.util.extension.faktury.validators;

import com.talrarex.database.DBManagement;
import com.talrarex.util.DocumentData;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator
public class InvoiceAcceptanceValidator_Accept implements CustomValdadorFormValidator {
    public static Logger log = Logger.getLogger(InvoiceAcceptanceValidator_Accept.class);



    /**
     * Only a net amount strictly above 200000 PLN is checked, so exactly 200000 passes.
     */
    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {

        Map<String, String> mMapaWartosci = customActivityForm.getVariables();

        //Sprawdz czy faktura jest na kwote powyżej 200 000 złotych - jesli tak - sprawdz czy podpieto załącznik
        Double kwota_faktury = Double.parseDouble(mMapaWartosci.get("kwota_netto_w_pln"));
        if (kwota_faktury > 200000) {

            String sActivityId = customActivityForm.getActivityId();
            customActivityForm.getProcessId();
            String login = customActivityForm.getUserId(); //LOGIN UŻYTKOWNIKA KLIKAJĄCEGO GUZIK NA FORMULARZU

            //Sprawdz czy zadanie nie jest wykonywane w zastepstwie (w zastepstwie = w imieniu innego użytkownika)
            String zastepca = P0056Tools.PobierzOsobeZastepowanaWZadaniu(login, sActivityId);
            String login_osoby_zastepowanej = "";
            // An empty result means the task is not done on someone else's behalf, so the clicking
            // user's own login is used.
            if(zastepca.compareTo("")==0) {
                login_osoby_zastepowanej = login;
            } else {
                login_osoby_zastepowanej = zastepca;
            }


            if ("intra/jnowak".equals(login_osoby_zastepowanej))
            {
                String processId = customActivityForm.getProcessId();
                String activityId = customActivityForm.getActivityId();

                //Sprawdz, czy do procesu podlaczono dokument z klasy nazwaKlasy
                String nazwaKlasy = "Załączniki faktur";
                Boolean czyDokumentPodlaczono = czyPodlaczonoDokument(processId, activityId, nazwaKlasy);
                // Null means the lookup failed, and it is reported as a global error instead of
                // being thrown.
                if (czyDokumentPodlaczono == null) {
                    errors.addGlobalError("Wystąpił błąd podczas sprawdzania dokumentu.");
                } else if (!czyDokumentPodlaczono) {
                    errors.addGlobalError("Przed zaakceptowaniem faktury na kwotę przekraczającą 200 000 zł należy do procesu dodać załącznik " +
                            "(akceptacja kosztu z jednostki nadrzędnej w formie mailowej). " +
                            "Potwierdzenie należy załączyć w zakładce 'Dokumenty procesu'.");
                }
            }
        }

    }

    /**
     * Returns true on the first attached document found in the given class. It returns
     * false when nothing is found, and null on any exception (missing DocIds, unknown class).
     */
    private static Boolean czyPodlaczonoDokument(String processId, String activityId, String nazwaKlasy){

        Boolean answer = null;

        try {

            //pobierz context danego kroku w procesie
            ActivityService activityService = ServiceFactory.getActivityService();
            Map<String, Object> activityContextMap = activityService.getActivityContext(processId, activityId);

            //wycinek tablicy który mnie interesuje
            String docIds = (String) activityContextMap.get("DocIds");

            //tablica zawierająca wszystkie id podłączonych dokumentów do procesu
            String[] dokumentyPodpiete = docIds.split(",");

            // pobierz DocClass o żądanej nazwie

            DocumentClassService documentClassService =  ServiceFactory.getDocumentClassService();
            DocumentClass dc = documentClassService.getDocumentClass(nazwaKlasy);
            String docClassId = dc.getId().toString();

            //Pobierz dokumenty należące do klasy z listy dokumentyPodpiete
            for(int i = 0; i< dokumentyPodpiete.length; i++){
                // Splitting ",12,,15" gives "", "12", "", "15", so the empty ids are skipped.
                // String.split already drops trailing empty entries.
                if(!dokumentyPodpiete[i].equals("")) { //pomin puste identyfikatory
                    DocumentData dd = DBManagement.GetDocumentByFileId(docClassId, dokumentyPodpiete[i]);
                    if (dd != null) { //jesli jest dokument
                        answer = true;
                        return answer;
                    }
                }
            }
            answer = false;

        } catch (Exception e){
            log.error(e.getMessage(), e);
        }

        return answer;
    }
}
