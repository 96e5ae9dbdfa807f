/*
 * Exposes DocumentFinder as one bean that forwards every call, with its arguments unchanged, to a
 * finder returned by the inherited delegate(). The candidates are the Hibernate-backed finder and
 * the shark-aware finder, and the choice rests on what afterPropertiesSet hands to setProperties
 * together with the SharkTransactionManager. delegate() therefore depends on Spring having
 * finished injection and called afterPropertiesSet. Apart from that wiring, every method is a
 * single pass-through.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(DocumentFinder.class)
public class TransactionAwareDocumentFinder extends TransactionDelegateService<DocumentFinder> implements DocumentFinder, InitializingBean {

    /**
     * A qualifier is required because several DocumentFinder beans exist, including this class
     * itself and SharkDocumentFinderImpl, which extends DocumentFinderImpl. Without one, injection
     * would be ambiguous.
     */
    @Autowired
    @Qualifier("documentFinder")
    private DocumentFinder hibernate;

    @Autowired
    @Qualifier("sharkDocumentFinder")
    private DocumentFinder shark;

    @Autowired
    private SharkTransactionManager transactionManager;

    @Override
    public void afterPropertiesSet() throws Exception {
        setProperties(hibernate, shark, transactionManager);
    }

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        return delegate().getDocument(documentId, documentClassId);
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        return delegate().findByFileId(fileId, documentClassId);
    }

    @Override
    public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters) {
        return delegate().findOneByIndexes(documentClassId, indexFilters);
    }

    /**
     * The three findByIndexes overloads differ only in how filters are given: an IndexFilter list,
     * class indices plus filters, or a map of index id to value. Each is forwarded as is.
     */
    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, indexFilters, sorters, start, limit, joins);
    }

    @Override
    public List<WfDocument> findByIndexes(Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, documentClassIndices, indexFilters, sorters, start, limit, joins);
    }

    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, indexes, sorters, start, limit, joins);
    }

    /**
     * SharkDocumentFinderImpl overrides this method and getDocumentsFromProcess; for every other
     * method here it inherits DocumentFinderImpl's behaviour.
     */
    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {
        return delegate().getDocumentsFromActivity(processId, activityId, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {
        return delegate().getDocumentsFromProcess(processId, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins) {
        return delegate().getDocumentsFromProcessAndClass(processId, docClassName, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins) {
        return delegate().getDocumentsFromOpenedActivities(processId, joins);
    }

    @Override
    public List<WfDocument> findExpiredDocuments() {
        return delegate().findExpiredDocuments();
    }

    @Override
    public List<ProcessDocumentCount> getDocumentCountForProcesses(List<String> processIds) {
        return delegate().getDocumentCountForProcesses(processIds);
    }

    @Override
    public List<ActivityDocumentCount> getDocumentCountForActivities(List<ProcessActivity> activities) {
        return delegate().getDocumentCountForActivities(activities);
    }

    /**
     * These variants mirror the findByIndexes overloads with a leading username and are forwarded
     * the same way.
     */
    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId, indexFilters, sorters, start, limit, joins);
    }

    @Override
    public List<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId, documentClassIndices, indexFilters, sorters, start, limit, joins);
    }

    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId, indexes, sorters, start, limit, joins);
    }
}
