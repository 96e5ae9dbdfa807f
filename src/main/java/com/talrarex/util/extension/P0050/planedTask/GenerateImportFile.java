/*
 * Gathers open activities at the two QAD interface steps and builds a CSV block for each process
 * from its context. It stores the joined blocks in the archive under the Pliki CSV class and then
 * accepts the activities so their processes move on. Invoices whose rodzaj_faktury is magazynowa
 * get the 64-column warehouse layout, and all others get the 70-column cost layout; both layouts
 * also fill the columns set in setCommonPartCSV. generateCsvFromProcess does the same for one
 * activity: it attaches the archived document to its process and copies the stored file into the
 * WFOut directory.
 */
package com.talrarex.util.extension.P0050.planedTask;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.extension.P0050.platnosci.CSVGenerator;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class GenerateImportFile {

    /**
     * Activity definition ids of the two buffer steps; generateCSV collects open activities from
     * both.
     */
    static final String ID_BUFOR_ACTIVITY = "interfejs_do_qad_ks";
    static final String ID_BUFOR_ACTIVITY_ACTUAL = "interfejs_do_qad_aktual";

    public static Logger log = Logger.getLogger(GenerateImportFile.class);

    final static SimpleDateFormat SYSTEM_SDF = new SimpleDateFormat("yyyy-MM-dd");
    final static String ACTION_NAME_BUFOR = "akceptuje";
    /**
     * Target directory for copied CSV files; the archived file name is appended directly, so the
     * trailing slash is required.
     */
    final static String TO_FILE_PATH_WITHOUT_NAME = "/mnt/PLAN/WFOut/";

    public static void generateCSV() {
        // findOpenActivityByActivityDefId returns a new ArrayList, which is why addAll on its
        // result works here.
        List<Activity> activities = findOpenActivityByActivityDefId(ID_BUFOR_ACTIVITY);
        activities.addAll(findOpenActivityByActivityDefId(ID_BUFOR_ACTIVITY_ACTUAL));

        ProcessService processService = ServiceFactory.getProcessService();
      
        // Blocks for the two invoice kinds are kept apart so that each is archived as its own
        // document with its own Rodzaj faktury index.
        StringBuilder sbKosztowa = new StringBuilder("");
        StringBuilder sbMagazynowa = new StringBuilder("");
        
        // Only activities whose block was built are collected here, so a process whose context
        // fails is neither exported nor advanced.
        List<Activity> activityToSend = new ArrayList<Activity>();
        
        for (Activity activity : activities) {
            final String sProcessId = activity.getProcessId();
            try {
                Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
                // A missing rodzaj_faktury gives a NullPointerException, which the catch below
                // logs; that process is then left out.
                final String sRodzajFaktury = (String) mProcessMap.get("rodzaj_faktury");
                if(sRodzajFaktury.equals("magazynowa"))
                {
                    sbMagazynowa.append(getPartForProcessMagazynowa(mProcessMap));
                }
                else
                {
                    sbKosztowa.append(getPartForProcessKosztowa(mProcessMap));
                }
                activityToSend.add(activity);
               
            } catch (Exception ex) {
                log.error("Generowanie wartości dla pliku przelewu nie powiodło się dla procId: " + sProcessId);
                log.error(ex.getMessage());
            }
        }
        log.debug("Wygeneruję plik o następującej konstrukcji dla faktury kosztowej: ");
        log.debug(sbKosztowa.toString());
        log.debug("Wygeneruję plik o następującej konstrukcji dla faktury magazynowej: ");
        log.debug(sbMagazynowa.toString());
        // Archiving runs before any activity is accepted, so if either archive call throws, no
        // activity in this run is advanced and all of them are picked up again next time.
        try {
            // An empty builder archives nothing, because addToArchiwe returns null for blank
            // content.
            addToArchiwe(sbKosztowa.toString(),"kosztowa");
            addToArchiwe(sbMagazynowa.toString(),"magazynowa");
            
            for (Activity activity : activityToSend) {
                sendToNextActivity(activity, ACTION_NAME_BUFOR);
            }
            
            
        } catch (Exception ex) {
            log.error("Generowanie przelewu nie powiodło się");
            log.error(ex.getMessage());
        }
    }
    
    
    /**
     * Reads the activity context, not the process context, and propagates every failure to the
     * caller. The archived document is attached to the given process and activity as admin, and
     * its stored file is then copied to WFOut under the same file name.
     */
    public static void generateCsvFromProcess(String sProcessId, String sActivityId) throws Exception
    {
        ActivityService activityService = ServiceFactory.getActivityService();
        Map<String, Object> mActivityMap = activityService.getActivityContext(sProcessId, sActivityId);        
        final String sRodzajFaktury = (String) mActivityMap.get("rodzaj_faktury");
        String sResult = "";
        if(sRodzajFaktury.equals("magazynowa"))
        {
            sResult = getPartForProcessMagazynowa(mActivityMap);
        }
        else
        {
            sResult = getPartForProcessKosztowa(mActivityMap);
        }
        log.debug("Wygeneruję plik o następującej konstrukcji dla faktury kosztowej: ");
        log.debug(sResult.toString());
        WfDocument wfDocument = addToArchiwe(sResult,"kosztowa");
        DocumentService documentService = ServiceFactory.getDocumentService();
        documentService.attachDocumentToProcess(wfDocument, "admin", sProcessId, sActivityId);
        saveAsFile(wfDocument.getFile().getFullPath()
                    ,TO_FILE_PATH_WITHOUT_NAME 
                        + wfDocument.getFile().getFileName());
    }

    /**
     * Copies in 1024-byte chunks. IO errors inside the try are rethrown to the caller.
     */
    private static void saveAsFile(String fromPathFile, String toPathFile) throws Exception
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
        // read this file into InputStream
        inputStream = new FileInputStream(fromPathFile);

        // write the inputStream to a FileOutputStream
        outputStream = 
                new FileOutputStream(new File(toPathFile));

        int read = 0;
        byte[] bytes = new byte[1024];

        // read returns -1 at end of stream. Only the count actually read is written, so a final
        // partial chunk of, say, 300 bytes writes 300 bytes and not 1024.
        while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
        }
        log.debug("Plik został zapisany w określonej lokalizacji");
        } catch (IOException e) {
            throw e;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed; close errors are printed, not thrown.
            if (inputStream != null) {
                    try {
                    inputStream.close();
                    } catch (IOException e) {
                    e.printStackTrace();
                    }

            }
            if (outputStream != null) {
                    try {
                    outputStream.close();
                    } catch (IOException e) {
                    e.printStackTrace();
                    }

            }
        }
    }
    
    /**
     * Content that is empty or only whitespace returns null without touching the archive.
     * Otherwise the text is encoded as UTF-8 and saved as a csv document of class Pliki CSV, owned
     * by admin, with the generation date and invoice kind as indexes.
     */
    private static WfDocument addToArchiwe(String sFileContent, String sInvType) throws Exception
    {
        if(! sFileContent.trim().isEmpty()) {
            InputStream csvFileIS = new ByteArrayInputStream(sFileContent.getBytes("UTF-8"));
            Map<Long, Object> mDocumentIndexes = getIndexes(sInvType);
            return P0050Tools.saveInArchive(csvFileIS,"Pliki CSV","admin","csv", mDocumentIndexes);
        }
        return null;
    }
    
    /**
     * Builds the index map keyed by index id. A name that is not found is keyed under -1, so two
     * missing names would share one key.
     */
    private static Map<Long, Object> getIndexes(String sInvtype)
    {
        Map<Long, Object> indexes = new HashMap<Long, Object>();
        indexes.put(getIdByClassNameAndIndexName("Pliki CSV", "Data wygenerowania"), new Date());
        indexes.put(getIdByClassNameAndIndexName("Pliki CSV", "Rodzaj faktury"), sInvtype);
        
        return indexes;
    }
    

    /**
     * Loads the document class with its indexes and scans them for the first index whose name
     * equals sIndexName exactly. It returns -1 when none matches. The class is fetched again on
     * every call, so getIndexes causes two lookups.
     */
    private static long getIdByClassNameAndIndexName(String sClassName, String sIndexName) {

        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass documentClass = dcs.getDocumentClass(sClassName, new String[]{"indexes"});

        Set<DocumentClassIndex> indexes = documentClass.getIndexes();

        Iterator<DocumentClassIndex> iter = indexes.iterator();
        while (iter.hasNext()) {

            DocumentClassIndex index = iter.next();
            if (index.getName().equals(sIndexName)) {
                return index.getId();
            }
        }

        return -1;
    }

    /**
     * Opens the activity as admin, using the administrator password from the Shark properties, and
     * then accepts it with the given action. Failures are logged and swallowed, so the caller
     * cannot tell whether the activity moved.
     */
    public static void sendToNextActivity(
            Activity activity,
            String sActionName) {

        ActivityService activityService = ServiceFactory.getActivityService();
        AcceptationDefinition ad = new AcceptationDefinition(
                activity.getProcessId(),
                activity.getActivityId(),
                "admin",
                sActionName);

        try {
            activityService.openActivity("admin", Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"), activity.getProcessId(), activity.getActivityId());
            activityService.acceptActivity(ad);
        } catch (Exception ex) {
            log.error("Nie przepchało bo pomidor: " + activity.getProcessId());
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Because each single call swallows its own errors, one failing activity does not stop the
     * others in the list.
     */
    public static void sendToNextActivity(
            List<Activity> activities,
            String sActionName) {
        for (Activity activity : activities) {
            sendToNextActivity(activity, sActionName);
        }
    }
    
    public static void setStatus(List<Activity> activities) {
        
    }
    
    public static void setStatus(Activity activity) {
        ProcessService processService = ServiceFactory.getProcessService();
        Map<String, Object> mProcessMap = processService.getProcessContext(activity.getProcessId());    
        final String sStatusKsiegowania = (String) mProcessMap.get("status_ksiegowania");
        if (sStatusKsiegowania.equals("Nie księgowane")) {
        }
    }

    
    /**
     * Fills the columns shared by both invoice layouts from the process map. warunek_platnosci
     * must be present and stored as a Long: it is written as a constant decimal string in column
     * 15, and any other type throws ClassCastException.
     */
    private static void setCommonPartCSV(CSVGenerator csvGenerator, Map<String, Object> mProcessMap)
    {
        csvGenerator.setColumnValues(2, "identyfikator");
        csvGenerator.setColumnValues(4, "kwota_brutto_w_walucie","");
        csvGenerator.setColumnValues(5, "kod_dostawcy");
        csvGenerator.setColumnValues(9, "spolka");
        csvGenerator.setColumnValues(10, "waluta");

        csvGenerator.setColumnValues(13, "nr_faktury");
        
        csvGenerator.setColumnValues(14, "data_rejestracji");
        String sWarunekPlatnosci = Long.toString(((Long)mProcessMap.get("warunek_platnosci")).longValue());
        csvGenerator.setConstColumnValues(15, sWarunekPlatnosci);        
    }
    
    /**
     * The row count is the number of ;-separated entries in konto: "400;401;402" gives 3 rows.
     * String.split drops trailing empty parts, so "400;401;" gives 2. A missing konto throws
     * NullPointerException.
     */
    private static String getPartForProcessKosztowa(Map<String, Object> mProcessMap) throws Exception
    {
        log.debug("Generuję plik csv dla faktury o numerze: " + mProcessMap.get("numer_faktury"));
        String konto = (String) mProcessMap.get("konto");
        int iLineNo =  konto.split(";").length;
        CSVGenerator csvGenerator = new CSVGenerator(iLineNo, 70, mProcessMap,"'",";","-");
        csvGenerator.setColumnValues(19,"konto");
        csvGenerator.setColumnValues(20,"subkonto");
        
        csvGenerator.setColumnValues(21,"mpk");
      
        csvGenerator.setColumnValues(50, "spolka");
        csvGenerator.setColumnValues(57, "kwota_netto_w_walucie_dekret","");
        csvGenerator.setColumnValues(69, "osoba_merytoryczna");
        setCommonPartCSV(csvGenerator, mProcessMap);
        
        return csvGenerator.toString();
    }
    
    /**
     * Same pattern as the cost layout, with 64 columns and the row count taken from nr_pz:
     * "PZ1;PZ2" gives 2 rows. Here the common columns are set before the warehouse-specific ones.
     */
    private static String getPartForProcessMagazynowa(Map<String, Object> mProcessMap) throws Exception
    {
        log.debug("Generuję plik csv dla faktury o numerze: " + mProcessMap.get("numer_faktury"));
        String sNrPZ =  (String) mProcessMap.get("nr_pz");
        int iLineNo =  sNrPZ.split(";").length;
        CSVGenerator csvGenerator = new CSVGenerator(iLineNo, 64, mProcessMap,"'",";","-");
        
        setCommonPartCSV(csvGenerator, mProcessMap);
        csvGenerator.setColumnValues(3, "numer_zz_pz");

        csvGenerator.setColumnValues(17, "termin_platnosci");
       
        csvGenerator.setColumnValues(44, "nr_pz");
        csvGenerator.setColumnValues(45, "nr_lini");
        csvGenerator.setColumnValues(51, "ilosc_fk");
        csvGenerator.setColumnValues(52, "cena_fk");
        
        csvGenerator.setColumnValues(63, "osoba_merytoryczna");
        return csvGenerator.toString();
    }
    
    /**
     * Filters in memory after loading every activity of the definition, and returns a new mutable
     * list even when nothing matches.
     */
    public static List<Activity> findOpenActivityByActivityDefId(String sActivityDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Activity.class);
        dc.add(Restrictions.eq("activityDefinitionId", sActivityDefId));

        ActivityFinder activityFinder = FinderFactory.getActivityFinder();

        List<Activity> activityList = activityFinder.findByCriteria(dc);
        List<Activity> result = new ArrayList<Activity>();
        for (Activity activity : activityList) {
            if (activity.isOpen()) {
                result.add(activity);
            }
        }
        return result;
    }
}
