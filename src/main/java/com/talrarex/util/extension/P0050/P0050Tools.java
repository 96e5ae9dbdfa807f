/*
 * Helper routines for a workflow-engine deployment. They find and push open activities as the
 * administrator, store streams and copied files in the document archive, and generate a PDF from a
 * template and attach it to a process. They also read and write card status columns in index
 * tables, look up currency rates, user names and role members, and reshape process-context maps
 * into row lists. Each method obtains its collaborators from ServiceFactory and FinderFactory or
 * opens its own connection or session during the call. The longest path is generatePDF: the
 * transaction overload reads the process context, the worker creates and archives the PDF, looks
 * the archived document up and attaches it, and then the overload writes the context back to the
 * activity and the process.
 */
package com.talrarex.util.extension.P0050;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class P0050Tools {
    /**
     * Shared logger used by both the static and the instance methods.
     */
    public static Logger log = Logger.getLogger(P0050Tools.class);
    
    /**
     * Loads every activity with the given definition id through the finder, then filters in
     * memory. Only activities whose isOpen returns true are kept, in the finder's order. The
     * returned list is new and may be empty.
     */
    public static List<Activity> findOpenActivityByActivityDefId(String sActivityDefId){
        DetachedCriteria dc = DetachedCriteria.forClass(Activity.class);
        dc.add(Restrictions.eq("activityDefinitionId", sActivityDefId));
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        List<Activity> activityList = activityFinder.findByCriteria(dc);
        List<Activity> result = new ArrayList<Activity>();
        for(Activity activity : activityList){
            if(activity.isOpen()){
                result.add(activity);
            }
        }
        return result;
    }
    /**
     * Joins values with ";" and adds no trailing separator. The firstResult flag puts the
     * separator before every element except the first, so ["a","b","c"] gives "a;b;c", a single
     * element comes back unchanged and an empty collection gives "". Element order is the
     * collection's iteration order.
     */
    public static String convertToMPMList(Collection<String> listToConvert) {
        StringBuilder sbResult = new StringBuilder();
        boolean firstResult = true;
        for (String record : listToConvert) {
            if (firstResult) {
                sbResult.append(record);
                firstResult = false;
            } else {
                sbResult.append(";" + record);
            }
        }
        log.debug("Wygenerowano wartosc: " + sbResult.toString());
        return sbResult.toString();
    }
    
    /**
     * Zapisuje plik w archiwum
     * @param fileStream strumień do obkiektu zapisywanego do archiwum
     * @param sClassName nazwa klasy dokumentów w której ma być umieszczony ten dokument
     * @param sUserName użytkownik w którego imieniu ma zostać umieszczony ten dokument w archiwum
     * @param sFileName nazwa wirauzaliznowanego pliku
     * @param mDocumentIndexes mapa z iendeksami do nadania tworzonemu dokumentowi
     * @return WfDocument
     */
    public static WfDocument saveInArchive(
            InputStream fileStream, String sClassName, String sUserName, String sFileName, Map mDocumentIndexes
    ) {

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        // The class is resolved by name because the definition needs its numeric id.
        DocumentClass toClass = documentClassService.getDocumentClass(sClassName);

        DocumentService documentService = ServiceFactory.getDocumentService();

        DocumentDefinition documentDefinition = new DocumentDefinition();
        // The description is the same fixed text whatever the stream contains.
        documentDefinition.setDescription("Wygenerowany dokument CSV");
        documentDefinition.setDocumentClassId(toClass.getId());
        documentDefinition.setFileName("Dokument");
        documentDefinition.setUserName(sUserName);
        documentDefinition.setFileName(sFileName);
        documentDefinition.setIndexes(mDocumentIndexes);
        // The stream is only handed to the definition and this method never closes it, so the
        // caller keeps ownership of fileStream.
        documentDefinition.setInputStream(fileStream);

        // addDocument stores the content with the given indexes under the resolved class, and its
        // result is returned as is.
        WfDocument addDokument = documentService.addDocument(documentDefinition);


        log.debug("Generowanie dokumentu przelewu zakończyło się powodzeniem");

        return addDokument;
    }
    
    
    /**
     * Otwiera i akceptuje podane zadania jako admin
     * @param activities zadania do przepchnięcia
     * @param sActionName nazwa akcji akceptacji
     */
    public static void sendToNextActivity(List<Activity> activities, String sActionName) {
        // The service is fetched once and reused for every activity in the list.
        ActivityService activityService = ServiceFactory.getActivityService();

        for (Activity activity : activities) {

            // Each acceptance is made in the name of the "admin" user, with sActionName as the
            // action to take.
            AcceptationDefinition ad = new AcceptationDefinition(
                    activity.getProcessId(),
                    activity.getActivityId(),
                    "admin",
                    sActionName
                    );
            // The activity is opened before it is accepted, using the administrator password read
            // from the Shark properties. A failure on one activity is logged with its process id
            // and the loop goes on, so the rest are still attempted and the caller never sees an
            // exception.
            try {
                activityService.openActivity("admin", Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"), activity.getProcessId(), activity.getActivityId());
                activityService.acceptActivity(ad);
            } catch (Exception ex) {
                log.error("Nie przepchało bo pomidor: " + activity.getProcessId());
                log.error(ex.getMessage(), ex);

            }
        }
    }
    
    /**
     * Ustawia status karty w procesach "ko"
     * @param sCardNo numer zlecenia 
     * @param sStatus status na jakim ma być ustawiony proces
     * @throws Exception 
     */
    public void setStatusCProcessByCardNo(String sCardNo, String sStatus) throws Exception{
        // Passes "ko" as the process definition id, which becomes the table suffix, so the update
        // targets pm_idx_ko.
        setStatusByCardNo("ko", sCardNo, sStatus);
    }
    
    /**
     * Ustawia status karty w procesach "d"
     * @param sCardNo numer zlecenia 
     * @param sStatus status na jakim ma być ustawiony proces
     * @throws Exception 
     */
    public void setStatusDProcessByCardNo(String sCardNo, String sStatus) throws Exception{
        // Passes "d" as the process definition id, so the update targets pm_idx_d.
        setStatusByCardNo("d", sCardNo, sStatus);
    }
    
    /**
     * The template has three %s slots: table suffix, new status and card number. Both sides are
     * trimmed and compared with LIKE, so % or _ in a card number act as wildcards. For example,
     * "d", "X" and "12/3" give: update pm_idx_d set status_karty='X' where trim(numer_zlecenia)
     * like trim('12/3').
     */
    String sUpdateQuery = "update pm_idx_%s set status_karty='%s' where trim(numer_zlecenia) like trim('%s')";
    private void setStatusByCardNo(String procDefId ,String sCardNo, String sStatus) throws Exception{
        // An empty card number skips the update entirely, and a null one throws
        // NullPointerException from isEmpty.
        if(!sCardNo.isEmpty()){
            // Status and card number are quote-escaped before formatting. procDefId is inserted as
            // is; its only callers are the two wrappers above, which pass fixed values.
            String sQuery = String.format(sUpdateQuery, procDefId, escapeSql(sStatus), escapeSql(sCardNo));
            log.debug("Wykonuję zapytanie: "+sQuery);
            SQLTools sqlTools = new SQLTools();

            sqlTools.updateQuery(sQuery);
        }
    }

    /**
     * Podwaja apostrofy, aby wartość mogła być bezpiecznie wstawiona do literału SQL
     * @param value wartość do wstawienia
     * @return wartość z podwojonymi apostrofami
     */
    private static String escapeSql(String value) {
        // Doubles every single quote, so O'Brien becomes O''Brien. Null comes back as null, and
        // String.format would render it as the text null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Dodaje komentarz do procesu w imieniu admina
     * @param sComment
     * @param sProcessId
     * @param sActivityId 
     */
    public void addCommentAdmin(String sComment, String sProcessId, String sActivityId) {
        // The comment is stamped with the current time in milliseconds and attributed to the user
        // "admin".
        CommentService commentService = ServiceFactory.getCommentService();
        Comment comment = new Comment();
        comment.setActivityId(sActivityId);
        comment.setComment(sComment);
        comment.setProcessId(sProcessId);
        comment.setTimestamp(new Date().getTime());
        comment.setUserId("admin");
        commentService.createComment(comment);
    }
    
    /**
     * Sprawdza czy zmienna "aktualizacja" procesu "d" o numerze zlecenia sDNumber jest równa sCNumber
     * @param sDNumber
     * @param sCNumber
     * @return bool
     */
    public boolean checkIsCorrectAssgnCard(String sDNumber, String sCNumber) {
        // If either number is empty, no lookup happens and the method returns true. A null
        // argument throws NullPointerException.
        if (!sDNumber.isEmpty() && !sCNumber.isEmpty()) {
            ProcessService processService = ServiceFactory.getProcessService();
            ProcessFinder processFinder = FinderFactory.getProcessFinder();
            Map<String, Object> indexes = new HashMap<String, Object>();
            indexes.put("numer_zlecenia", sDNumber);
            // Searches processes of definition "d" by the index numer_zlecenia. If several match,
            // only the first one in the returned list is checked.
            List<com.valdador.pwfl.workflow.process.Process> proces = processFinder.findByIndexes("d", indexes);
            if (proces != null && proces.size() > 0) {
                Map<String, Object> mContextMap = processService.getProcessContext(proces.get(0).getProcessId());
                // The context variable is cast to String. Because equals is called on sCNumber, a
                // missing variable gives null and the check returns false.
                String sCNumberOrg = (String) mContextMap.get("aktualizacja");
                log.debug("Oryginalana wartość z procesu: "+sCNumberOrg+" przesłana to: "+sCNumber);
                if (sCNumber.equals(sCNumberOrg)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // No process with that order number exists, so the assignment is treated as
                // incorrect.
                return false;
            }
        }
        return true;
    }

    /**
     * The context is cast to HashMap, so a context map of another Map type fails here with
     * ClassCastException. After generation, the same map object is written to both the activity
     * and the process context, so whatever it holds then is persisted inside the transaction st.
     */
    public void generatePDF(SharkTransaction st, String sActivityId, String sProcessId, String sPath, List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, String sDocClassName) throws Exception {
            HashMap<String, Object> mProcessContextMap = (HashMap<String, Object>) SharkClientFunctions.getProcessContextMap(st, sProcessId);
            generatePDF(sActivityId, sProcessId, mProcessContextMap, sPath, lWhichTables, lWhichHeaders, sDocClassName);
            SharkClientFunctions.setActivityContextMap(st, sProcessId, sActivityId, mProcessContextMap);
            SharkClientFunctions.setProcessContextMap(st, sProcessId, mProcessContextMap);
    }

   public void generatePDF(String sActivityId, String sProcessId, Map<String, Object> mProcessContextMap, String sPath, List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, String sDocClassName) throws Exception {
    try {
        // The guard passes when at least one id is non-null. Only when both are null is the
        // exception thrown.
        if (sProcessId != null || sActivityId != null) {
            // A null or empty context skips all work without an error.
            if(mProcessContextMap != null && mProcessContextMap.size() > 0){

                log.debug("scieżka pliku ze wozrem: ".concat(sPath));
                log.debug("klasa dokumentów: ".concat(sDocClassName));
                // Options forwarded to the PDF generator: "@" under variablesMarker, plus the two
                // caller-supplied lists under whichTables and whichHeaders.
                Map<String, Object> optionalParameters = new HashMap<String, Object>(); 
                optionalParameters.put("variablesMarker", "@");
                optionalParameters.put("whichTables", lWhichTables);
                optionalParameters.put("whichHeaders", lWhichHeaders);                    

                DBManagement dbm = new DBManagement();
                // The document class row is found by name, and its id is then used to load every
                // action configured for that class.
                DocClassTable docClass = dbm.getDocClassByName(sDocClassName);
                HashMap<String, Object> hmDocClassIndecies = new HashMap<String, Object>();
                ArrayList<ActionTable> alActions = DBManagement.GetAllActions(docClass.getId().toString());

                if (alActions != null && alActions.size() > 0) {
                    for (int k = 0; k < alActions.size(); k++) {
                        log.debug("\n\n\n\n\n\n\n\n\n");
                        ActionTable actionTable = alActions.get(k);
                        // Passes only when actionValue equals the process's definition id.
                        if (sProcessId != null && SharkFunctions.getProcessDefId(sProcessId).equals(actionTable.getActionValue())) {
                            // Only actions with source "changeProcessData" and type
                            // "rewriteIdxFromProcessToDoc" are read. Both comparisons are
                            // case-sensitive.
                            if (actionTable.getActionSource().compareTo("changeProcessData") == 0) {
                                if (actionTable.getActionType().compareTo("rewriteIdxFromProcessToDoc") == 0) {
                                    String indeciesMappings = actionTable.getActionValue2();
                                    // A null or blank mapping string is skipped.
                                    if (indeciesMappings != null && indeciesMappings.trim().compareToIgnoreCase("") != 0) {

                                        // mapowania w postaci indeksDokumentu=zmiennaProcesu&...
                                        String[] sSets = indeciesMappings.split("&");
                                        for (int f = 0; f < sSets.length; f++) {
                                            // Pairs that do not split into exactly two parts are
                                            // skipped. For "nr=numer_zlecenia&x&a=b=c", only nr is
                                            // stored, holding the context value of numer_zlecenia,
                                            // which is null if that variable is absent. A later
                                            // pair with the same key overwrites the earlier one.
                                            String[] sSet = sSets[f].split("=");
                                            if (sSet.length == 2) {
                                                hmDocClassIndecies.put(sSet[0], mProcessContextMap.get(sSet[1]));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

                int noOfIndexes = hmDocClassIndecies.size();
                String[] indexes = new String[noOfIndexes];
                int i = 0;
                for (String key : hmDocClassIndecies.keySet()) {
                    indexes[i] = key + "=" + hmDocClassIndecies.get(key);
                    i++;
                }

                log.debug("Generowanie dokumentu PDF");
                // The generator returns a file id, not a document id. That is why the document is
                // looked up by file id within the class below.
                Long docId = PrepeareDoc.createPdfAndSaveInArchive(sPath, sDocClassName, mProcessContextMap, sProcessId, optionalParameters);

                DocumentService documentService = ServiceFactory.getDocumentService();
                DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
                DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

                DocumentClass documentClass = documentClassService.getDocumentClass(sDocClassName);
                // The lookup is limited to the class named sDocClassName, the same class the PDF
                // was saved into.
                WfDocument wfDocument = documentFinder.findByFileId(docId, documentClass.getId());

                // The archived PDF is attached to the process and activity in the name of "admin".
                documentService.attachDocumentToProcess(wfDocument,"admin",sProcessId, sActivityId);
            }
        }else{
            throw new Exception("Błędny processId i/lub activityId");
        }
    } catch (Exception ex) {
        log.error("Generowanie metryczki nie powiodło się ");
        log.error(ex);
        throw ex;
    }
  }
    
    
    /**
     * Kopiuje dokumenty z klasy fromClassName ze starego procesu do klasy toClassName
     * i podłącza je do wskazanego procesu
     * @param oldProcessId
     * @param processId
     * @param activityId
     * @param userLogin
     * @param fromClassName  
     * @param toClassName
     * @return 
     */
    public String rewriteDocument(
            String oldProcessId, String processId, String activityId, String userLogin, String fromClassName, String toClassName
    ) {

    DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
    // Takes every document attached to the old process. Class filtering happens inside the loop.
    List<WfDocument> oldProcessDocuments = documentFinder.getDocumentsFromProcess(oldProcessId);

    DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    DocumentClass toClass = documentClassService.getDocumentClass(toClassName);
    // The source class is resolved only to get the id that documents are matched against.
    DocumentClass documentClass = documentClassService.getDocumentClass(fromClassName);

    DocumentService documentService = ServiceFactory.getDocumentService();

    Long docClassId = documentClass.getId();
    String sNewFileDesc = "";


    for (WfDocument documentToCopy : oldProcessDocuments) {
        log.debug("docClassId: " + docClassId + " documentToCopy: " + documentToCopy.getId());
        // Long ids are compared with equals, so values are compared rather than object identity.
        // Documents of any other class are left untouched.
        if (docClassId.equals(documentToCopy.getDocumentClassId())) {
            log.debug("Przypisuję document z klasy: " + fromClassName + " o documentId: " + documentToCopy.getId());
            WfFile fromWfFile = documentToCopy.getFile();
            String fileNameEx = getFileExtension(fromWfFile.getFileName());

            InputStream fromInputStream = null;
            sNewFileDesc = fromWfFile.getDescription();

            try {
                DocumentDefinition documentDefinition = new DocumentDefinition();
                documentDefinition.setDescription(sNewFileDesc);
                documentDefinition.setDocumentClassId(toClass.getId());
                documentDefinition.setFileName(fileNameEx);
                // A non-empty userLogin becomes the new document's user. Otherwise the original
                // file's uploader is kept.
                if (userLogin != null && !userLogin.isEmpty()) {
                    documentDefinition.setUserName(userLogin);
                } else {
                    documentDefinition.setUserName(fromWfFile.getUploader());
                }
                // The content is read directly from the source file's full path on disk, so that
                // path must be readable from this JVM.
                File file = new File(fromWfFile.getFullPath());
                fromInputStream = new FileInputStream(file);
                log.debug("Utworzyłem inputStream, rozpoczynam dodawanie dokumentu");
                documentDefinition.setInputStream(fromInputStream);
                WfDocument addDokument = documentService.addDocument(documentDefinition);
                log.debug("Dokument został dodany do archiwum, podłączam dokument do procesu");
                // The copy is attached only when both target process and activity ids are
                // non-empty. Otherwise it stays in the archive unattached.
                if (processId != null && !processId.isEmpty() && activityId != null && !activityId.isEmpty()) {
                    documentService.attachDocumentToProcess(addDokument, userLogin, processId, activityId);
                    log.debug("Dodano dokument do procesu");
                }
                fromInputStream.close();
            } catch (Exception ex) {
                log.error("Nie powiodło się dodawanie dokumentu ");
                log.error(ex.getMessage());
            } finally {
                if (fromInputStream != null) {
                    try {
                        fromInputStream.close();
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }

    // Always returns an empty string, so per-document outcomes are visible only in the log.
    return "";
}
    /**
     * Zwraca rozszerzenie pliku (część po ostatniej kropce)
     * @param fullName
     * @return 
     */
    public static String getFileExtension(String fullName) {
        // Splits on literal dots and returns the last piece. "report.final.pdf" gives "pdf",
        // ".bashrc" gives "bashrc", and "README" gives "" because there is only one piece. "name."
        // also gives "" because split drops trailing empty strings. Null or empty input returns
        // "".
        if(fullName != null && !fullName.isEmpty()){
            String[] result = fullName.split("\\.");
            if (result.length > 1) {
                return result[result.length - 1];
            }
        }
        
        return "";
    }
    
    /**
     * Sprawdza czy użytkownik ma dostęp
     * @param userLogin
     * @param contextMap
     * @return 
     */
    public boolean sprawdzDostep(String userLogin, Map<String,Object> contextMap){
        // A missing zaklad_produkcyjny value is not an exemption and falls through to the role
        // check below.
        String sZakladProdukcyjny = (String)contextMap.get("zaklad_produkcyjny");
        if(sZakladProdukcyjny!= null && sZakladProdukcyjny.indexOf("Pomorzanka")>-1){//ten zakład nie podlega ograniczeniom
            return true;
        }else{
            UserFinder userFinder = FinderFactory.getUserFinder();

            RoleService roleService = ServiceFactory.getRoleService();
            // Outside the exempt plant, access is refused only to holders of the role identified
            // by these three fixed values. Every other login, including unknown ones, gets true.
            // Login comparison is case-sensitive.
            Role role = roleService.getRole("millano", "ko", "marketing_KDC");

            List<User> usersList = userFinder.findByRoleId(role.getId());
            for(User user : usersList){
                if(user.getUserName().equals(userLogin)){
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * Tworzy pozycje do pola autonumerycznego
     * @param sValue
     * @param iPosNr
     * @return 
     */
    public static String generateNextValue(String sValue,int iPosNr){
        // Slashes are replaced so the value can form a sequence name; for example, "FV/2" uses the
        // sequence seq_FV_2.
        sValue = sValue.replace("/", "_");
        // One is subtracted from the sequence's next value. With a next value of 8 and iPosNr 4,
        // the result is 7, which formats as "0007". Numbers longer than iPosNr digits are not
        // truncated.
        long lNr = DBManagement.getNextSequenceValue("seq_"+sValue) - 1;
	return String.format("%0"+iPosNr+"d",lNr).toString();
    }
    
    /**
     * Zwraca aktualna date
     * @param sFormat
     * @return 
     */
    public static String getCurrentCalendarDate(String sFormat) {
        
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads. An invalid pattern throws IllegalArgumentException.
        DateFormat dateFormat = new SimpleDateFormat(sFormat);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }
    
    /**
     * Zwraca datę
     * @param sDataFormat
     * @return 
     */
    public static String getCurrentDate(String sDataFormat) {
        // Formats the current moment through getDate with the same pattern rules.
        Date dt = new Date();
        return getDate(dt, sDataFormat);
    }
    
    /**
     * Zwraca datę
     * @param dDate
     * @param sDataFormat
     * @return 
     */
    public static String getDate(Date dDate, String sDataFormat) {
        // Like the method above, this creates a formatter per call. A null date throws from
        // format.
        SimpleDateFormat sdf = new SimpleDateFormat(sDataFormat);
        return sdf.format(dDate);
    }

    /**
     * Zwraca nazwę usera po jego id
     * @param userId
     * @return 
     */
    public static String getRealNameForUserId(String userId) {
        log.trace("************ getRealNameForUserId(userId=" + userId + ") ************");
        String userName = "";
        StringBuffer sb = new StringBuffer();

        try {
            // A null userId throws inside the try, so it is caught, logged and "" is returned. An
            // empty id also returns "".
            if (!userId.equals("")) {
                log.debug("pobieram dane o uzytkowniku: " + userId);
                // Ids are separated by ";", the format produced by convertToMPMList. For "jk;ab",
                // each id is mapped to its real name, or to "jk (login)" when no name exists.
                // Every entry is followed by a newline, so the result ends with "\n".
                String[] userIds = userId.split(";");
                for (String s : userIds) {
                    // The full id-to-name map is fetched again for every id in the list. If an
                    // exception occurs mid-loop, the names gathered so far are returned.
                    SortedMap<String, String> userNames = UsersManagement.getAllUserIdRealNamePairs(true);
                    userName = userNames.get(s);
                    if (userName == null || userName.length() == 0) {
                        userName = s + " (login)";
                    }
                    sb.append(userName);
                    sb.append("\n");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return sb.toString();
    }
    /**
     * Czyta status karty
     * @param sCardNo
     * @return 
     */
    private static String readStatus(String sCardNo, String tableName){
        Connection con = null;
        String sResult = "";
        try {
            con = InternalDataBase.connect();
            String sQuery = "select distinct numer_zlecenia from "+tableName+" where numer_zlecenia = ?";
            log.info(sQuery);
            PreparedStatement ps = con.prepareStatement(sQuery);
            try {
                ps.setString(1, sCardNo);
                ResultSet rs = ps.executeQuery();
                if(rs.next()){
                    sResult = rs.getString("numer_zlecenia");
                }
            } finally {
                ps.close();
            }
        } catch (Exception ex){
            log.error(ex.getMessage(), ex);
        } finally {
            try {
                InternalDataBase.distconnect(con);
            } catch (SQLException ex) {
                 log.error(ex.getMessage(), ex);
            }
        }
        return sResult;
    }
    /**
     * Zapisuje status karty
     * @param sCardNo
     * @param sCardStatus 
     */
    private static void wirteStatusCard(String sCardNo, String sCardStatus, String tableName){
        Connection con = null;
        try {
            con = InternalDataBase.connect();
            String sQuery = "update "+tableName+" set status_karty = '"+escapeSql(sCardStatus)+"' where numer_zlecenia = '"+escapeSql(sCardNo)+"'";
            InternalDataBase.executeNoResultQuery(con, sQuery); 
            
        } catch (Exception ex){
            log.error(ex.getMessage(), ex);
        } finally {
            try {
                InternalDataBase.distconnect(con);
            } catch (SQLException ex) {
                 log.error(ex.getMessage(), ex);
            }
        }
    }
    /**
     * Sprawdza status na karcie
     * @param sCardNo 
     * @return  
     */
    public static String checkCardStatus(String sCardNo, String tableName){
        // Returns the status of the first row found for the card number. It returns "" when there
        // is no row or on any error, which is logged. With several distinct statuses and no ORDER
        // BY, the database decides which row comes first.
        Connection con = null;
        String sResult = "";
        try {
            con = InternalDataBase.connect();
            String sQuery = "select distinct status_karty from "+tableName+" where numer_zlecenia = ?";
            log.info(sQuery);
            // The card number is bound as a parameter, but tableName is concatenated into the
            // text. Closing the statement in the inner finally also closes its result set.
            PreparedStatement ps = con.prepareStatement(sQuery);
            try {
                ps.setString(1, sCardNo);
                ResultSet rs = ps.executeQuery();
                if(rs.next()){
                    sResult = rs.getString("status_karty");
                }
            } finally {
                ps.close();
            }
        } catch (Exception ex){
            log.error(ex.getMessage(), ex);
        } finally {
            try {
                // The connection is released in finally even when connecting or querying fails,
                // and a failure to release is only logged.
                InternalDataBase.distconnect(con);
            } catch (SQLException ex) {
                 log.error(ex.getMessage(), ex);
            }
        }
        return sResult;
    }
    
    /**
     * Picks the single most recent rate dated strictly before the given day. The currency code is
     * matched with ilike, so case is ignored. The date string must follow the YYYY-MM-DD pattern
     * given to to_date.
     */
    private static String sExchangeQuery = "select rate,date,code from pm_cuf_currencyexchangerate where code ilike :code and date < to_date(:exchangeDate,'YYYY-MM-DD') order by date desc limit 1";  
    /**
     * Pobiera kurs waluty
     * @param dcList lista pozycji
     * @param sExchangeDate data wystawienia
     * @return List
     */
    public List<Map<String, String>> getCurrencyExchange(List<Map<String, String>> dcList, String sExchangeDate) {       
        Session session = null;
        try {
            // One session is opened for all records and closed in finally, even after a failure.
            session = HibernateUtil.getSessionFactory().openSession();
            // Each record is updated in place: its waluta code is looked up, and the rate is
            // stored under kurs_waluty. The same list object is returned. If a lookup fails, the
            // error is logged, later records get no rate, and the list is still returned.
            for (Map<String, String> record : dcList) {
                String sCurrencyCode = record.get("waluta");
                String currencyExchangeByRecord = getRecordCurrencyExchange(sCurrencyCode, sExchangeDate, session);
                record.put("kurs_waluty", currencyExchangeByRecord);
            }                       
        } catch (Exception ex) {
            log.error("Nie powiodło się przypisanie kursów ");
            log.error(ex.getMessage());
        } finally{
            if(session!=null && session.isOpen()){
                session.close();
            }
        }
        return dcList;
    }
    
    /**
     * Pobiera kurs waluty dla jednego rekordu
     * @param sCurrencyCode kod waluty
     * @param sExchangeDate data
     * @param session
     * @return String
     */
    public static String getRecordCurrencyExchange(String sCurrencyCode, String sExchangeDate, Session session){
        // "1" is the value returned when no earlier rate exists for the code. A null code throws
        // NullPointerException at the check below.
        String sResult = "1";

        if (sCurrencyCode.equalsIgnoreCase("pln")) {
            sResult = "1";
        }

        String sQuery = sExchangeQuery;
        log.debug(sQuery);
        Query query = session.createSQLQuery(sQuery);
        query.setString("code", sCurrencyCode);
        query.setString("exchangeDate", sExchangeDate);
        query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

        // The query's limit 1 keeps uniqueResult from seeing more than one row.
        // ALIAS_TO_ENTITY_MAP exposes the columns by name.
        Map<String, Object> queryResult = (Map<String, Object>) query.uniqueResult();

        if (queryResult != null) {
            // The rate is turned into text with String.valueOf, so a returned value of 4.3215
            // becomes "4.3215".
            sResult = String.valueOf(queryResult.get("rate"));
        }
        return sResult;
    }
    
    /**
     * Pobiera użytkowników z danej grupy
     * @param sRoleId
     * @return List
     */
    public static List<User> findUsersByRoleId(String sRoleId){
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // Joins users through their positions to those positions' roles, so a user matches when
        // any of their positions holds the role.
        dc.createAlias("positions", "pos");
        dc.createAlias("pos.roles", "rol");
        dc.add(Restrictions.eq("rol.roleId", sRoleId));
        
        UserFinder userFinder = FinderFactory.getUserFinder();
        // Reads from offset 0 with a maximum of 1000, so at most 1000 users are returned.
        return userFinder.findByCriteria(dc, 0, 1000, true);
    }
    
    /**
     * Pobiera loginy użytkowników
     * @param sRoleId
     * @return List
     */
    public static List<String> findUsersIdsByRoleId(String sRoleId){
        // Reduces the role's users to their login names, in the finder's order.
        List<String> result = new ArrayList<String>();
        List<User> findUsers = findUsersByRoleId(sRoleId);
        for(User user : findUsers){
            result.add(user.getUserName());
        }
        return result;
    }
    
    /**
     * Konwertuje mapę wartości do listy map
     * @param contextMap mapa ze wszystkimi wartościami z procesu (układ kolumn)
     * @param columnIds ID kolumn - kluczy pod jakimi są przechowywane kolumny
     * @return 
     */
    public static List<Map<String, String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, List<String> columnIds){
        // Copies the ids into an array, preserving order, so the varargs overload can be reused.
        String[] aColumnIds = new String[columnIds.size()];
        for(int i=0; i< columnIds.size();i++){
            aColumnIds[i] = columnIds.get(i);
        }
        return convertFromMapStringToListOfMaps(contextMap, aColumnIds);
    }
    
    /**
     * Konwertuje mapę wartości do listy map
     * @param contextMap mapa ze wszystkimi wartościami z procesu (układ kolumn)
     * @param args ID kolumn - kluczy pod jakimi są przechowywane kolumny
     * @return 
     */
    public static List<Map<String, String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, String... args){
        // The values are widened to Object because the shared table converter takes a Map of
        // Objects.
        Map<String, Object> objectMap = parseToMapObjectValues(contextMap);
        return convertFromMapToListOfMaps(objectMap, args);
    }
    /**
     * Przepisuje mapę Stringów do mapy obiektów
     * @param toParse do parsowania
     * @return 
     */
    public static Map<String, Object> parseToMapObjectValues(Map<String, String> toParse){
        // Builds a new map, leaving the input untouched. Keys and values are the same references
        // as in the input.
        Map<String, Object> result = new HashMap<String, Object>();
        for(String id : toParse.keySet()){
            result.put(id, toParse.get(id));
        }
        return result;
    }
    
    
    
    /**
     * Konwertuje mapę wartości do listy map
     * @param contextMap mapa ze wszystkimi wartościami z procesu (układ kolumn)
     * @param args ID kolumn - kluczy pod jakimi są przechowywane kolumny
     * @return 
     */
    public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String... args){
        // Delegates directly to the shared dynamic-table converter, passing the column ids in the
        // order given.
        return DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, args);
    }
}
