/*
 * Holds one configured document action: which document event (the source) on a document class
 * triggers which action type, with a process definition id in actionValue and an
 * index-to-process-variable mapping in actionValue2. The label methods turn the stored codes into
 * localized text for display, and getActionMapping renders the mapping as an HTML table.
 * getRelatedEvent, getHandlerType and getSourceName translate between the stored strings and the
 * event and handler enums. Most methods dereference actionType or actionSource, so those fields
 * must be set before the methods are called.
 */
package com.talrarex.database;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

@Deprecated
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ActionTable {
    private Long id;
    private Long docclassId;
    private String actionName;
    private String actionSource;
    private Boolean invokeForNewVersion;
    private String actionType;
    /**
     * Process definition id, resolved through the Shark package manager by setActionValueName and
     * getActionMapping.
     */
    private String actionValue;
    /**
     * Pairs of the form indexId=processVar joined by "&", parsed by getActionMapping.
     */
    private String actionValue2;
    /**
     * Display name, assigned only through the custom setter below, which may replace the value
     * passed in.
     */
    private String actionValueName;
    
    /**
     * This constructor leaves id, invokeForNewVersion and actionValueName null.
     */
    public ActionTable(Long docclassId, String actionName, String actionSource, String actionType, String actionValue, String actionValue2) {
        this.docclassId = docclassId;
        this.actionName = actionName;
        this.actionSource = actionSource;
        this.actionType = actionType;
        this.actionValue = actionValue;
        this.actionValue2 = actionValue2;
    }
    
    /**
     * Comparison ignores case, so "NEWPROCESS" still yields the message for key
     * Utworz_nowy_proces; an unknown type is returned unchanged, and a null actionType throws
     * NullPointerException.
     */
    public String getActionTypeName() {
        if (this.actionType.compareToIgnoreCase("newProcess") == 0) {
            return MessageHelper.getMessage("Utworz_nowy_proces");
        }
        if (this.actionType.compareToIgnoreCase("addDocToProcess") == 0) {
            return MessageHelper.getMessage("Podlacz_dokument_do_procesu");
        }
        if (this.actionType.compareToIgnoreCase("startScript") == 0) {
            return MessageHelper.getMessage("Uruchom_skrypt");
        }
        if (this.actionType.compareToIgnoreCase("synchronizeIndecies") == 0) {
            return MessageHelper.getMessage("Synchronizuj_indeksy");
        }
        
        return this.actionType;
    }
    
    /**
     * Works like getActionTypeName but on actionSource; unlisted sources such as "attachDocument"
     * are returned raw.
     */
    public String getActionSourceName() {
        if (this.actionSource.compareToIgnoreCase("newDocument") == 0) {
            return MessageHelper.getMessage("Nowy_dokument");
        }
        if (this.actionSource.compareToIgnoreCase("changeDocument") == 0) {
            return MessageHelper.getMessage("Zmiana_dokumentu");
        }
        if (this.actionSource.compareToIgnoreCase("deleteDocument") == 0) {
            return MessageHelper.getMessage("Usuniecie_dokumentu");
        }
        if (this.actionSource.compareToIgnoreCase("expireDocument") == 0) {
            return MessageHelper.getMessage("Wygasniecie_dokumentu");
        }
        
        return this.actionSource;
    }
    
    /**
     * Because this method exists, Lombok generates no setter for this field. For any type other
     * than startScript, the argument is replaced by the translated process name when actionValue
     * resolves to a package; otherwise the argument is kept. actionType and actionValue must be
     * set before this call.
     */
    public void setActionValueName(String actionValueName) {
        if (this.actionType.compareToIgnoreCase("startScript") != 0) {
            org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(this.actionValue);
            if (pack != null) {
                I18Nxpdl i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
                actionValueName = i18nXpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(this.actionValue).getKey());
            }
        }
        
        this.actionValueName = actionValueName;
    }
    
    public String getActionMapping() {
        
        String sMapping = "";
        // A null or empty mapping yields the n_a message instead of a table.
        if ( (this.actionValue2 == null) || (this.actionValue2.compareTo("") == 0)) {
            return MessageHelper.getMessage("n_a");
        }
        else {
            Locale locale = LocaleContextHolder.getLocale();
            I18NCustom i18nCustom = new I18NCustom(locale);
            I18Nxpdl i18nXpdl = new I18Nxpdl(locale);
            // If no package holds the process, wp stays null and the raw variable ids are shown
            // later.
            org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(this.actionValue);
            WorkflowProcess wp = null;
            if (pack != null) {
                wp = pack.getWorkflowProcess(this.actionValue);
            }
            
            String sIndexId = "";
            String sIndexName = "";
            String sProcessVar = "";
            String sProcessVarName = "";
            String[] sSets = this.actionValue2.split("&");
            DataField dataField = null;
            HashMap hmMapping = new HashMap();
            String[] sSet;
            
            // Pieces without "=" are skipped, "a=b=c" keeps only "b", and a repeated index id
            // keeps its last value.
            for (int j = 0; j < sSets.length; j++) {
                sSet = sSets[j].split("=");
                if (sSet.length > 1) {
                    hmMapping.put(sSet[0], sSet[1]);
                }
            }
            
            // Rows follow HashMap key order, not the order in actionValue2; for example
            // "12=amount&13=client" gives two rows, index 12 with amount and index 13 with client,
            // in either order.
            Object[] aObj = hmMapping.keySet().toArray();
            sMapping += "<table id=\"displaytag_small2\">";
            for (int i = 0; i < aObj.length; i++) {
                sIndexName = "";
                sIndexId = (String)aObj[i];
                // Any lookup failure leaves the index name empty, and the row is still emitted.
                try {
                    if (CoreTools.getIndex(sIndexId) != null) {
                        sIndexName = CoreTools.getIndex(sIndexId).getIndexName();
                        sIndexName = i18nCustom.getString(sIndexName);
                    }
                }
                catch (Exception e) {}
                sProcessVar = (String) hmMapping.get(sIndexId);
                sProcessVarName = new String(sProcessVar);
                // With a known process, a variable not defined in it shows as an empty cell; with
                // no process, the raw variable id stays.
                if (wp != null) {
                    dataField = wp.getDataField(sProcessVar);
                    if (dataField != null) {
                        sProcessVarName = i18nXpdl.getString( XpdlKey.forPackage(pack.getId()).forProcess(this.actionValue).forDataField(dataField.getId()).getKey() );
                    }
                    else {
                        sProcessVarName = "";
                    }
                }
                sMapping += "<tr><td id=\"displaytag_small2\">" + sIndexName + "</td><td id=\"displaytag_small2\">" + sProcessVarName + "</td></tr>";
            }
            sMapping += "</table>";
            return sMapping;
        }
    }
    
    /**
     * actionValue is printed under the label processId.
     */
    public String toString() {
        return "docClassId: " + this.docclassId + " actionSource: " + this.actionSource + " actionType: " + this.actionType +  " processId: " + this.actionValue;
    }
    
    /**
     * Comparison ignores case. Both "deleteDocumentFromArchive" and "deleteDocument" map to
     * DELETE_DOCUMENT_FROM_ARCHIVE, so getSourceName never gives "deleteDocument" back. Any other
     * source throws.
     */
    public DocumentEventTypes getRelatedEvent() throws Exception {
    	if (actionSource.compareToIgnoreCase("newDocumentInArchive")==0) 
    		return DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE;
    	if (actionSource.compareToIgnoreCase("newDocumentInProcess")==0) 
    		return DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS;
    	if (actionSource.compareToIgnoreCase("changeProcessData")==0) 
    		return DocumentEventTypes.CHANGE_PROCESS_DATA;
    	if (actionSource.compareToIgnoreCase("deleteDocumentFromArchive")==0) 
    		return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
    	if (actionSource.compareToIgnoreCase("dettachDocument")==0) 
    		return DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS;
    	if (actionSource.compareToIgnoreCase("expireDocument")==0) 
    		return DocumentEventTypes.DOCUMENT_EXPIRED;
    	if (actionSource.compareToIgnoreCase("attachDocument")==0) 
    		return DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS;
    	if (actionSource.compareToIgnoreCase("deleteDocument")==0) 
    		return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
    	
    	throw new Exception("Dokument zawiera niepoprawne źródło akcji: ["+actionSource+"]");
    	}
    
    /**
     * Unlike the label methods, this comparison is case-sensitive, and any unlisted type throws.
     */
    public DocumentHandlerTypes getHandlerType() throws Exception {
    	if (this.actionType.equals("createNewProcess"))
			return DocumentHandlerTypes.CREATE_NEW_PROCESS;
    	else if (this.actionType.equals("addDocToProcess"))
    		return DocumentHandlerTypes.ADD_DOC_TO_PROCESS;
    	else if(this.actionType.equals("deleteDocument"))
			return DocumentHandlerTypes.DELETE_DOCUMENT;
    	else if(this.actionType.equals("rewriteIdxFromProcessToDoc"))
			return DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC;
    	else if(this.actionType.equals("rewriteIdxFromDocToProcess"))
			return DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS;
		else if (this.actionType.equals("runScript"))
			return DocumentHandlerTypes.RUN_SCRIPT;
		else
			throw new Exception("Nieprawidłowa nazwa typu akcji: ["+actionType+"]");
		}
    
    /**
     * Inverse of getRelatedEvent for the listed events; any other constant throws
     * IllegalArgumentException.
     */
    public static String getSourceName(DocumentEventTypes eventType) {
        switch (eventType) {
        case NEW_DOCUMENT_IN_ARCHIVE:
            return "newDocumentInArchive";
        case NEW_DOCUMENT_IN_PROCESS:
            return "newDocumentInProcess";
        case CHANGE_PROCESS_DATA:
            return "changeProcessData"; 
        case DELETE_DOCUMENT_FROM_PROCESS: 
            return "dettachDocument";
        case DELETE_DOCUMENT_FROM_ARCHIVE:
            return "deleteDocumentFromArchive"; 
        case DOCUMENT_EXPIRED:
            return "expireDocument";
        case ADD_DOCUMENT_TO_PROCESS:  
            return "attachDocument";
        default:
            throw new IllegalArgumentException("Nie obsługiwany typ zdarzenia");
        }
    }
    
    /**
     * No instance field is read; the result depends only on eventType, and unsupported events
     * throw through getSourceName.
     */
    public List<ActionTable> getAllForType(DocumentEventTypes eventType) {
        return CoreTools.GetAllActions(getSourceName(eventType));
    }
    
}
