/*
 * Every search ends in list(), which builds one native select over a class's index table joined to
 * pm_files, with one column for each index the class has when the query runs, and maps each row
 * through WfDocumentTransformer. Filters render their SQL only when where() runs, putting their
 * parameters into a shared map, so where() has to run before the queries are bound. findForUser
 * adds the user's protections as one extra filter and runs a second count query with the same
 * condition. Process and activity lookups take files from FileFinder and then read each file's row
 * back by its file id.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds archived documents: the rows of a document class's index table (pm_idx000 + class id,
 * alias idx) with their files (alias filetab), read into WfDocument by WfDocumentTransformer. The
 * documents of processes and activities are their files (FileFinder) read back from the tables of
 * their classes. A user sees the documents of a class that meet his protections of type
 * COMPAREVALUES (a condition on the index columns), joined as the class's protection for him says
 * (AND unless OR); a protection of another type, which this finder cannot evaluate, lets no
 * document through.
 */
@Service("documentFinder")
@Transactional
public class DocumentFinderImpl implements DocumentFinder {

    /**
     * Only protections of this condition type become SQL; any other type becomes 1=0.
     */
    static final String COMPARE_VALUES = "COMPAREVALUES";

    @Autowired
    private QueryExecutor queryExecutor;

    @Autowired
    private DocumentClassService documentClassService;

    /**
     * Source of the files attached to processes and activities, which are then looked up in their
     * classes' index tables.
     */
    @Autowired
    private FileFinder files;

    /**
     * Gives the user's protections of a class and the class-level AND/OR connection that
     * withProtections uses.
     */
    @Autowired
    private DocumentProtectionService documentProtectionService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // nothing to prepare: each query reads the class's indexes when it runs
    }

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        // The row id is bound as a parameter; when nothing matches the result is null.
        return unique(documentClassId, "idx.id = :documentId", Map.of("documentId", documentId));
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        return unique(documentClassId, "idx.fileid = :fileId", Map.of("fileId", fileId));
    }

    @Override
    public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters) {
        // Reads the class's indexes so that every index column is selected. With no sorters the
        // order is idx.id alone, so limit 1 returns the row with the smallest id. No protections
        // are applied here.
        List<WfDocument> documents = findByIndexes(documentClassId, indexes(documentClassId), indexFilters, null, 0, 1);
        return documents.isEmpty() ? null : documents.get(0);
    }

    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        // A null user adds no protections, so every row the filters allow is counted; joins is not
        // used.
        return findForUser(null, documentClassId, indexFilters, sorters, start, limit);
    }

    @Override
    public List<WfDocument> findByIndexes(Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters,
            List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        Map<String, Object> params = new HashMap<>();
        // The caller's index list decides which idx000 columns are selected and filled into the
        // documents. No count query runs here.
        return list(documentClassId, documentClassIndices, where(indexFilters, params), params, sorters, start, limit);
    }

    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        // Each map entry becomes its own filter. For example {7="x", 9=null} gives idx.idx0007 =
        // :v0 and idx.idx0009 is null, with "x" bound as v0.
        return findForUser(null, documentClassId, valueFilters(indexes), sorters, start, limit);
    }

    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters,
            List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return findForUser(username, documentClassId, indexFilters, sorters, start, limit);
    }

    @Override
    public List<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<DocumentClassIndex> documentClassIndices,
            List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        // Protections are added first, and the plain list overload then runs the combined filters
        // without a count.
        List<IndexFilter> filters = withProtections(username, documentClassId, indexFilters);
        return findByIndexes(documentClassId, documentClassIndices, filters, sorters, start, limit);
    }

    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters,
            Integer start, Integer limit, String... joins) {
        return findForUser(username, documentClassId, valueFilters(indexes), sorters, start, limit);
    }

    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {
        return convertFilesToDocuments(files.getDocumentsFromActivity(processId, activityId, joins), joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {
        return convertFilesToDocuments(files.getDocumentsFromProcess(processId, joins), joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins) {
        // Files without a class are dropped before the name is compared, so getName is never
        // called on a null class.
        List<WfFile> ofClass = files.getDocumentsFromProcess(processId, joins).stream()
                .filter(file -> file.getDocumentClass() != null && Objects.equals(docClassName, file.getDocumentClass().getName()))
                .collect(Collectors.toList());
        return convertFilesToDocuments(ofClass, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins) {
        return convertFilesToDocuments(files.getDocumentsFromOpenedActivities(processId, joins), joins);
    }

    /**
     * The documents of every class that are not marked expired and whose expiration date has come.
     */
    @Override
    public List<WfDocument> findExpiredDocuments() {
        List<WfDocument> expired = new ArrayList<>();
        for (DocumentClass documentClass : documentClassService.getAll()) {
            // One query per class with no paging; the condition reads the expired flag and the
            // expiretion_date column of that class's table.
            expired.addAll(list(documentClass.getId(), indexes(documentClass.getId()),
                    "idx.expired = 0 and idx.expiretion_date <= current_timestamp", new HashMap<>(), null, null, null));
        }
        return expired;
    }

    @Override
    public List<ProcessDocumentCount> getDocumentCountForProcesses(List<String> processIds) {
        // One count from FileFinder per process id; the results keep the order of the input list.
        return processIds.stream()
                .map(processId -> new ProcessDocumentCount(processId, files.getDocumentsFromProcessCount(processId)))
                .collect(Collectors.toList());
    }

    @Override
    public List<ActivityDocumentCount> getDocumentCountForActivities(List<ProcessActivity> activities) {
        // Counts each activity separately through FileFinder, keeping the input order.
        return activities.stream()
                .map(activity -> new ActivityDocumentCount(activity.getProcessId(), activity.getActivityId(),
                        files.getDocumentsFromActivityCount(activity.getProcessId(), activity.getActivityId())))
                .collect(Collectors.toList());
    }

    /**
     * Each file as the document that its class's table holds for it; a file without a class or
     * without a row there is left out.
     */
    protected List<WfDocument> convertFilesToDocuments(List<WfFile> files, String... joins) {
        List<WfDocument> documents = new ArrayList<>();
        for (WfFile file : files) {
            if (file.getDocumentClass() != null) {
                // Each file costs a class lookup and a query of its own, so the work grows with
                // the number of files.
                WfDocument document = findByFileId(file.getId(), file.getDocumentClass().getId());
                if (document != null) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    private CountedResult<WfDocument> findForUser(String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters,
            Integer start, Integer limit) {
        // With no user the caller's filters are used as given; a null list becomes no condition in
        // where().
        List<IndexFilter> filters = username == null ? indexFilters : withProtections(username, documentClassId, indexFilters);
        Map<String, Object> params = new HashMap<>();
        // Must run before list() and the count query, because the filters add their parameters to
        // params as they render.
        String where = where(filters, params);
        List<WfDocument> data = list(documentClassId, indexes(documentClassId), where, params, sorters, start, limit);
        // Uses the same condition and parameters but ignores start, limit and sorters, so it gives
        // the total number of matches, not the page size.
        SQLQuery count = queryExecutor.createSQLQuery("select count(*) as count from " + table(documentClassId) + " idx"
                + (where.isEmpty() ? "" : " where " + where));
        // Typing the column as LONG makes uniqueResult a Long for the cast below.
        count.addScalar("count", StandardBasicTypes.LONG);
        bind(count, params);
        return new CountedResult<>((Long) count.uniqueResult(), data);
    }

    /**
     * The filters with the user's protections of the class added as one more condition.
     */
    private List<IndexFilter> withProtections(String username, Long documentClassId, List<IndexFilter> indexFilters) {
        // Only the user's own protections (isGroup false) for this class are read, not those of
        // his groups.
        List<DocumentProtection> protections = documentProtectionService.getDocumentProtectionForUser(username, false, documentClassId);
        // Copies the list so the caller's filters are left unchanged; null becomes an empty list.
        List<IndexFilter> filters = new ArrayList<>(indexFilters == null ? List.of() : indexFilters);
        // No protection means no added restriction: the user sees every document the filters
        // allow.
        if (protections.isEmpty()) {
            return filters;
        }
        DocumentClassProtection classProtection = documentProtectionService.getDocumentClassProtection(username, false, documentClassId);
        // OR only when the class protection says OR in any letter case; no class protection, or
        // any other value, means AND.
        String connection = classProtection != null && "OR".equalsIgnoreCase(classProtection.getLogicalConnection()) ? " or " : " and ";
        // Each COMPAREVALUES condition is bracketed with its idx000 names prefixed by the alias.
        // For example "idx0003 = 'a'" and "idx0004 > 5" joined by OR give (idx.idx0003 = 'a') or
        // (idx.idx0004 > 5). Another type or a blank condition gives 1=0, which under AND hides
        // every document and under OR adds nothing.
        String condition = protections.stream()
                .map(protection -> COMPARE_VALUES.equals(protection.getConditionType()) && StringUtils.isNotBlank(protection.getCondition())
                        ? "(" + protection.getCondition().replace("idx000", "idx.idx000") + ")" : "1=0")
                .collect(Collectors.joining(connection));
        // The outer brackets keep an OR chain intact when where() joins it to the other filters
        // with and. It binds no parameters.
        filters.add(params -> "(" + condition + ")");
        return filters;
    }

    /** A filter of equality (or emptiness, for null) on each index of the map. */
    private static List<IndexFilter> valueFilters(Map<Long, Object> indexes) {
        List<IndexFilter> filters = new ArrayList<>();
        if (indexes != null) {
            // Each filter names its parameter from the number already in params at render time,
            // giving v0, v1 and so on, so the names stay unique in one shared map.
            indexes.forEach((indexId, value) -> filters.add(params -> {
                if (value == null) {
                    return "idx.idx000" + indexId + " is null";
                }
                String param = "v" + params.size();
                params.put(param, value);
                return "idx.idx000" + indexId + " = :" + param;
            }));
        }
        return filters;
    }

    private static String where(List<IndexFilter> filters, Map<String, Object> params) {
        // A null list means no condition. An empty list joins to an empty string, which list() and
        // the count query also treat as no where clause.
        if (filters == null) {
            return "";
        }
        return filters.stream().map(filter -> filter.toSql(params)).collect(Collectors.joining(" and "));
    }

    private WfDocument unique(Long documentClassId, String where, Map<String, Object> params) {
        // No sorters or paging: when several rows match, the one with the smallest idx.id is
        // returned; when none match, null.
        List<WfDocument> documents = list(documentClassId, indexes(documentClassId), where, new HashMap<>(params), null, null, null);
        return documents.isEmpty() ? null : documents.get(0);
    }

    private List<DocumentClassIndex> indexes(Long documentClassId) {
        // An unknown class gives no index columns rather than an error.
        DocumentClass documentClass = documentClassService.get(documentClassId, "indexes");
        return documentClass == null ? new ArrayList<>() : new ArrayList<>(documentClass.getIndexes());
    }

    private static String table(Long documentClassId) {
        // For example class 12 gives pm_idx00012.
        return "pm_idx000" + documentClassId;
    }

    @SuppressWarnings("unchecked")
    private List<WfDocument> list(Long documentClassId, Collection<DocumentClassIndex> indexes, String where, Map<String, Object> params,
            List<Sorter> sorters, Integer start, Integer limit) {
        // {filetab.*} lets Hibernate expand the file columns for the WfFile entity added below;
        // the fixed columns id, expired and expiretion_date come first, then one column per index.
        StringBuilder sql = new StringBuilder("select {filetab.*}, idx.id as id, idx.expired as expired, idx.expiretion_date as expiretion_date");
        for (DocumentClassIndex index : indexes) {
            // Index 5 becomes idx.idx0005 as idx0005, the alias that addScalar reads below.
            sql.append(", idx.idx000").append(index.getId()).append(" as idx000").append(index.getId());
        }
        sql.append(" from ").append(table(documentClassId)).append(" idx join pm_files filetab on filetab.id = idx.fileid");
        if (StringUtils.isNotBlank(where)) {
            sql.append(" where ").append(where);
        }
        sql.append(orderBy(sorters));
        SQLQuery query = queryExecutor.createSQLQuery(sql.toString());
        // The alias has to match the {filetab.*} placeholder in the select.
        query.addEntity("filetab", WfFile.class);
        query.addScalar("id", StandardBasicTypes.LONG);
        query.addScalar("expired", StandardBasicTypes.INTEGER);
        query.addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP);
        for (DocumentClassIndex index : indexes) {
            // Each index column gets the Hibernate type of its index type; types outside the
            // listed numeric, boolean and date ones are read as strings.
            query.addScalar("idx000" + index.getId(), DocumentIndexQueryUtils.getIndexType(index.getType()));
        }
        bind(query, params);
        // A null start or limit leaves that bound off, so unique() and findExpiredDocuments read
        // every matching row.
        if (start != null) {
            query.setFirstResult(start);
        }
        if (limit != null) {
            query.setMaxResults(limit);
        }
        // Gets the same indexes, in the same order as the select, together with the class id, to
        // build each WfDocument.
        query.setResultTransformer(new WfDocumentTransformer(new ArrayList<>(indexes), documentClassId));
        return query.list();
    }

    /**
     * Sorts by an index (its id, or its column idx000 + id) or by a column of the index table; a
     * property that is no plain name is left out. The row id keeps pages stable.
     */
    private static String orderBy(List<Sorter> sorters) {
        // For example sorters ("3", DESC), ("name", null direction) and ("a b", ASC) give " order
        // by idx.idx0003 desc, idx.name asc, idx.id".
        List<String> parts = new ArrayList<>();
        if (sorters != null) {
            for (Sorter sorter : sorters) {
                String property = sorter.getProperty();
                // Only letters, digits and underscores pass, because the property is pasted into
                // the SQL; any other property is skipped without an error.
                if (property == null || !property.matches("[A-Za-z0-9_]+")) {
                    continue;
                }
                String column = property.matches("\\d+") ? "idx.idx000" + property : "idx." + property;
                parts.add(column + (sorter.getDirection() == SortDirection.DESC ? " desc" : " asc"));
            }
        }
        // Always last, so rows that tie on the sort keys keep a fixed order across pages, and with
        // no sorters the rows are ordered by row id alone.
        parts.add("idx.id");
        return " order by " + String.join(", ", parts);
    }

    private static void bind(SQLQuery query, Map<String, Object> params) {
        params.forEach((name, value) -> {
            // Collections are bound as parameter lists so a filter can use them in an in (:name)
            // clause.
            if (value instanceof Collection) {
                query.setParameterList(name, (Collection<?>) value);
            } else {
                query.setParameter(name, value);
            }
        });
    }
}
