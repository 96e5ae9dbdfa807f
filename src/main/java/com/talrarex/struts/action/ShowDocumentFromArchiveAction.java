/*
 * Finds one archived document from request parameters and hands its file id to ShowFileAction for
 * display. execute first turns an optional object name and index name into ids, resolving the
 * object first because the index name is looked up within that object. For type link it walks the
 * link index's connections and searches each connected document class until one returns a file id.
 * For type docclass it searches the given class directly. Both paths build a one-entry map from
 * index to the requested value and share getFirstDocumentByDocClassAndIndecies, which reads only
 * the first search result.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa służąca do pokazywania dokumentu, dla którego indeksy zostaną podstawione z wartości przekazywanych jako parametry.
 */
public class ShowDocumentFromArchiveAction extends Action{
    private static final Logger log = LoggerFactory.getLogger(ShowDocumentFromArchiveAction.class);
    //TODO do poprawnego działania wymagane jest istnienie wyłącznie jednego dokumentu pasującego do wyszukiwania
    //TODO jeśli pasuje więcej to zostanie pokazany dowolny

    public ActionForward execute(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {



            // type selects the link or docclass branch, compared case-insensitively. object and
            // index are ids, and value is the index value to match. object and index may instead
            // arrive as objectName and indexName.
            String sSearchType = request.getParameter("type");
            String sSearchObject = request.getParameter("object");
            String sSearchIndexId = request.getParameter("index");
            String sSearchObjectValue = request.getParameter("value");
            DBManagement dbm = new DBManagement();
            
            // An object id given directly is used as is, and objectName is consulted only when
            // object is absent. An unknown name ends the request with a null forward.
            if(sSearchObject == null) {
                String sSearchObjectName = request.getParameter("objectName");
                if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("link")==0) {
                    LinkTable link = dbm.getLinkByName(sSearchObjectName);
                    if(link==null){
                        log.error("Document set [{}] does not exist. Cannot show document.", sSearchObjectName);
                        return null;
                    }
                    sSearchObject = link.getId().toString();
                }
                if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("docclass")==0) {
                    DocClassTable docclass = dbm.getDocClassByName(sSearchObjectName);
                    if(docclass==null){
                        log.error("Document class [{}] does not exist. Cannot show document.", sSearchObjectName);
                        return null;
                    }
                    sSearchObject = docclass.getId().toString();
                }
            }
            
            // Must run after the object block, because both name lookups are scoped to
            // sSearchObject, the link or document class id resolved above.
            if(sSearchIndexId == null) {
                String sSearchObjectName = request.getParameter("indexName");
                if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("link")==0) {
                    LinkIndexTable linkIndex = dbm.getLinkIndexByName(sSearchObject, sSearchObjectName);
                    if(linkIndex==null){
                        log.error("Link index [{}] does not exist. Cannot show document.", sSearchObjectName);
                        return null;
                    }
                    sSearchIndexId = linkIndex.getId().toString();
                }
                if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("docclass")==0) {
                    IndexTable index = dbm.getIndexByNameInDocClass(sSearchObject, sSearchObjectName);
                    if(index==null){
                        log.error("Index [{}] does not exist. Cannot show document.", sSearchObjectName);
                        return null;
                    }
                    sSearchIndexId = index.getId().toString();
                }
            }
            
            // Stays empty when type is neither link nor docclass or when no document matches; the
            // empty id is still passed on to ShowFileAction below.
            String sFileId = "";
            if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("link")==0) {
                //TODO: wykorzystać przekazane indeksy w search link
                LinkTable link = dbm.getLink(sSearchIndexId);
                // In link mode the index id names a link index, and its connections map it onto a
                // document class plus one of that class's indexes.
                LinkIndexTable linkIndex = dbm.getLinkIndex(sSearchIndexId);
                if(linkIndex!=null) {
                    ArrayList<LinkConnectionTable> alLinkConnection = dbm.getLinkConnectionByLinkIndex(sSearchIndexId);
                    // Connections are tried in list order and the loop stops at the first
                    // non-empty file id. For example, if the second of three connections matches,
                    // the third is never searched.
                    for(int i=0;i<alLinkConnection.size();i++) {
                        LinkConnectionTable linkConnection = alLinkConnection.get(i);
                        Long docClassId = linkConnection.getDocClassId();
                        Long indexId = linkConnection.getIndexId();

                        // Each connection gets a fresh map, so only that connection's own index is
                        // matched against the value.
                        HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
                        IndexTable index = DBManagement.getIndex(indexId.toString());
                        log.debug("sSearchObjectValue :"+sSearchObjectValue);
                        hmIndecies.put(index, sSearchObjectValue);

                        sFileId = getFirstDocumentByDocClassAndIndecies(dbm, docClassId.toString(), hmIndecies);
                        if(!Tools.isNullOrEmpty(sFileId)) {
                            break;
                        }
                    }
                }
            }
            
            // In docclass mode the object id is the document class and the index id belongs to it,
            // so a single search is enough.
            if(!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("docclass")==0) {
                String sDocClassId = sSearchObject;
                log.debug("sSearchObjectValue :"+sSearchObjectValue);
                HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
                IndexTable index = DBManagement.getIndex(sSearchIndexId);
                log.debug("sSearchObjectValue :"+sSearchObjectValue);
                //dodanie tego do map
                hmIndecies.put(index, sSearchObjectValue);
                
                hmIndecies.put(index, sSearchObjectValue);
                sFileId = getFirstDocumentByDocClassAndIndecies(dbm, sDocClassId, hmIndecies);
            }

            // Display is delegated: the Base64-encoded file id is set on a new ShowFileAction,
            // which gets the same mapping, form, request and response and supplies the forward.
            ShowFileAction fileAction = new ShowFileAction();
            fileAction.m_sFileId = Tools.encodeStringBase64(sFileId);
            return fileAction.execute(mapping, form, request, response);
    }
    /**
     * Returns the file id of the first document that SearchDocClass lists for the class and index
     * values. It returns an empty string when nothing matches or when that document's file id is
     * null.
     */
    private String getFirstDocumentByDocClassAndIndecies(DBManagement dbm, String docClassId, HashMap<IndexTable, String> hmIndecies){
        List documents = DBManagement.SearchDocClass(hmIndecies, docClassId, "", "", "", 1, 0, 0, 0, 0L);
        if(CollectionUtils.isEmpty(documents)){
            log.info("Brak dokumentów dla klasy dokumentów :"+docClassId);
            return "";
        }
        DocumentData documentData = (DocumentData)documents.get(0);
        return Objects.toString(documentData.getLFileId(),"");
    }
}
