/*
 * Represents one configured action bound to a document class: the document event that triggers it
 * (actionSource), its handler kind (actionType), a process definition id in actionValue and an
 * index-to-variable mapping in actionValue2. The display getters turn the stored codes into
 * localized labels through MessageHelper. They resolve process and data-field names by finding the
 * process definition in the Shark package manager and translating it through I18Nxpdl with the
 * current Spring locale. getRelatedEvent and getHandlerType map the stored strings onto the event
 * and handler enums and throw on unknown codes. The static getSourceName maps an event back to its
 * source code, which getAllForType uses to fetch matching actions from CoreTools.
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

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang.StringEscapeUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Lombok generates getters and setters for every field except actionValueName, whose setter is
 * written by hand below; the builder and the all-args constructor assign that field directly and
 * skip its translation.
 */
@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
        {"id", "docclassId", "actionName", "actionSource", "invokeForNewVersion", "actionType",
                "actionValue", "actionValue2", "actionValueName"})))
@Deprecated(since = "4.2", forRemoval = true)
public class ActionTable
{
    private Long id;
    private Long docclassId;
    private String actionName;
    private String actionSource;
    private Boolean invokeForNewVersion;
    private String actionType;
    // Process definition id: getActionMapping and setActionValueName look its package up with it,
    // and toString prints it as processId.
    private String actionValue;
    // Pairs of indexId=processVariable joined by '&', parsed only by getActionMapping.
    private String actionValue2;
    private String actionValueName;

    // Leaves id, invokeForNewVersion and actionValueName null.
    public ActionTable(Long docclassId, String actionName, String actionSource, String actionType,
            String actionValue, String actionValue2)
    {
        this.docclassId = docclassId;
        this.actionName = actionName;
        this.actionSource = actionSource;
        this.actionType = actionType;
        this.actionValue = actionValue;
        this.actionValue2 = actionValue2;
    }

    // Matches actionType against four codes, ignoring case, and returns the localized label; any
    // other code comes back unchanged, and a null actionType throws NullPointerException.
    public String getActionTypeName()
    {
        if (actionType.compareToIgnoreCase("newProcess") == 0)
            return MessageHelper.getMessage("Utworz_nowy_proces");
        if (actionType.compareToIgnoreCase("addDocToProcess") == 0)
            return MessageHelper.getMessage("Podlacz_dokument_do_procesu");
        if (actionType.compareToIgnoreCase("startScript") == 0)
            return MessageHelper.getMessage("Uruchom_skrypt");
        if (actionType.compareToIgnoreCase("synchronizeIndecies") == 0)
            return MessageHelper.getMessage("Synchronizuj_indeksy");
        return actionType;
    }

    // Same pattern for actionSource: four codes get labels, and any other code, such as
    // newDocumentInArchive, is returned raw.
    public String getActionSourceName()
    {
        if (actionSource.compareToIgnoreCase("newDocument") == 0)
            return MessageHelper.getMessage("Nowy_dokument");
        if (actionSource.compareToIgnoreCase("changeDocument") == 0)
            return MessageHelper.getMessage("Zmiana_dokumentu");
        if (actionSource.compareToIgnoreCase("deleteDocument") == 0)
            return MessageHelper.getMessage("Usuniecie_dokumentu");
        if (actionSource.compareToIgnoreCase("expireDocument") == 0)
            return MessageHelper.getMessage("Wygasniecie_dokumentu");
        return actionSource;
    }

    // Unless actionType is startScript (any case), the argument is replaced by the translated
    // process name when actionValue names a known process definition; otherwise the argument is
    // stored as given. actionType must already be set, or the comparison throws
    // NullPointerException.
    public void setActionValueName(String actionValueName)
    {
        if (this.actionType.compareToIgnoreCase("startScript") != 0)
        {
            org.enhydra.shark.xpdl.elements.Package pack =
                    SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(
                            this.actionValue);
            if (pack != null)
            {
                I18Nxpdl i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
                actionValueName =
                        i18nXpdl.getString(XpdlKey.forPackage(pack.getId())
                                .forProcess(actionValue).getKey());
            }
        }

        this.actionValueName = actionValueName;
    }

    /*
     * Metoda zwracająca mapowanie
     */
    public String getActionMapping()
    {
        // Builds an HTML table with one row per mapped index, holding the localized index name and
        // the localized process variable name. Returns the n_a message when actionValue2 is null
        // or empty.
        String sMapping = "";
        if (this.actionValue2 == null || this.actionValue2.compareTo("") == 0)
            return MessageHelper.getMessage("n_a");

        Locale locale = LocaleContextHolder.getLocale();
        I18NCustom i18nCustom = new I18NCustom(locale);
        I18Nxpdl i18nXpdl = new I18Nxpdl(locale);


        // A missing package leaves wp null, and the raw variable names from actionValue2 are then
        // shown instead of translations.
        org.enhydra.shark.xpdl.elements.Package pack =
                SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(this.actionValue);
        WorkflowProcess wp = null;
        if (pack != null)
        {
            wp = pack.getWorkflowProcess(this.actionValue);
        }

        String sIndexName = "";
        String sProcessVarName = "";
        // Example: "12=amount&13=date" yields {12→amount, 13→date}. "14=" splits into one part and
        // is skipped, "a=b=c" keeps only a→b, and a repeated index id keeps its last value.
        String[] sSets = this.actionValue2.split("&");
        HashMap<String, String> hmMapping = new HashMap<String, String>();
        for (int j = 0; j < sSets.length; j++)
        {
            String[] sSet = sSets[j].split("=");
            if (sSet.length > 1)
                hmMapping.put(sSet[0], sSet[1]);
        }
        // Rows follow HashMap key order, not the order written in actionValue2.
        Object[] aObj = hmMapping.keySet().toArray();

        sMapping = "<table id=\"displaytag_small2\">";
        for (int i = 0; i < aObj.length; i++)
        {
            sIndexName = "";
            String sIndexId = (String) aObj[i];
            // Any failure looking up the index leaves its cell empty instead of aborting the
            // table.
            try
            {
                if (CoreTools.getIndex(sIndexId) != null)
                {
                    sIndexName = CoreTools.getIndex(sIndexId).getIndexName();
                    sIndexName = i18nCustom.getString(sIndexName);
                }
            }
            catch (Exception ex)
            {}

            String sProcessVar = hmMapping.get(sIndexId);
            sProcessVarName = new String(sProcessVar);
            // Once a process is found, a variable it does not define gives an empty cell, not the
            // raw name.
            if (wp != null)
            {
                DataField dataField = wp.getDataField(sProcessVar);
                if (dataField != null)
                    sProcessVarName =
                            i18nXpdl.getString(XpdlKey.forPackage(pack.getId())
                                    .forProcess(this.actionValue).forDataField(dataField.getId())
                                    .getKey());
                else
                    sProcessVarName = "";
            }
            // Both cells are XML-escaped so that names containing markup characters cannot alter
            // the table.
            sMapping +=
                    "<tr><td id=\"displaytag_small2\">" + StringEscapeUtils.escapeXml(sIndexName)
                            + "</td><td id=\"displaytag_small2\">"
                            + StringEscapeUtils.escapeXml(sProcessVarName)
                            + "</td></tr>";
        }
        sMapping += "</table>";
        return sMapping;
    }

    @Override
    public String toString()
    {
        // Omits id, invokeForNewVersion, actionValue2 and actionValueName.
        return "docClassId: " + docclassId + " actionSource: " + actionSource + " actionType: "
                + actionType + " processId: " + actionValue;
    }

    // Maps actionSource, ignoring case, to an event type. Both deleteDocumentFromArchive and
    // deleteDocument give DELETE_DOCUMENT_FROM_ARCHIVE. newDocument and changeDocument, which
    // getActionSourceName labels, throw like any unknown code.
    public DocumentEventTypes getRelatedEvent() throws Exception
    {
        if (actionSource.compareToIgnoreCase("newDocumentInArchive") == 0)
        {
            return DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE;
        }

        else if (actionSource.compareToIgnoreCase("newDocumentInProcess") == 0)
        {
            return DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS;
        }

        else if (actionSource.compareToIgnoreCase("changeProcessData") == 0)
        {
            return DocumentEventTypes.CHANGE_PROCESS_DATA;
        }

        else if (actionSource.compareToIgnoreCase("deleteDocumentFromArchive") == 0)
        {
            return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
        }

        else if (actionSource.compareToIgnoreCase("dettachDocument") == 0)
        {
            return DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS;
        }

        else if (actionSource.compareToIgnoreCase("expireDocument") == 0)
        {
            return DocumentEventTypes.DOCUMENT_EXPIRED;
        }
        else if (actionSource.compareToIgnoreCase("attachDocument") == 0)
        {
            return DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS;
        }
        else if (actionSource.compareToIgnoreCase("deleteDocument") == 0)
        {
            return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
        }
        else
        {
            throw new Exception("Dokument zawiera niepoprawne źródło akcji: [" + actionSource + "]");
        }
    }

    // Matching here is case-sensitive, unlike the other lookups. Of the four codes
    // getActionTypeName labels, only addDocToProcess is accepted here.
    public DocumentHandlerTypes getHandlerType() throws Exception
    {
        if (actionType.equals("createNewProcess"))
        {
            return DocumentHandlerTypes.CREATE_NEW_PROCESS;
        }

        else if (actionType.equals("addDocToProcess"))
        {
            return DocumentHandlerTypes.ADD_DOC_TO_PROCESS;
        }

        else if (actionType.equals("deleteDocument"))
        {
            return DocumentHandlerTypes.DELETE_DOCUMENT;
        }
        
        else if (actionType.equals("rewriteIdxFromProcessToDoc"))
        {
            return DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC;
        }
        
        else if (actionType.equals("rewriteIdxFromDocToProcess"))
        {
            return DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS;
        }
        
        else if (actionType.equals("runScript"))
        {
            return DocumentHandlerTypes.RUN_SCRIPT;
        }
        
        else
        {
            throw new Exception("Nieprawidłowa nazwa typu akcji: [" + actionType + "]");
        }    
    }
    
    // Inverse of getRelatedEvent: DELETE_DOCUMENT_FROM_ARCHIVE maps back to
    // deleteDocumentFromArchive, never to deleteDocument. Enum values without a case throw
    // IllegalArgumentException, and a null eventType throws NullPointerException from the switch.
    public static String getSourceName(DocumentEventTypes eventType)
    {
        switch(eventType)
        {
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
    
    // Reads no state of this instance; an unsupported event type throws in getSourceName before
    // CoreTools is queried.
    public List<ActionTable> getAllForType(DocumentEventTypes eventType)
    {            
        return CoreTools.GetAllActions(getSourceName(eventType));
    }
}
