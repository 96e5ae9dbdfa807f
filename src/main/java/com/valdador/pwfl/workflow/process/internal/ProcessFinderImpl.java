/*
 * Finds workflow processes by the values held in a per-definition index table named pm_idx_ plus
 * the definition id. Public overloads funnel into one private findByIndexes, which loads the
 * definition's index columns from ProcessService and builds a native select joining index rows to
 * processes. It hands the filters to SQLBuilder and maps each row through ProcessTransformer, and
 * map-based inputs are first turned into SimpleIndexFilters. Paged calls first fetch one page of
 * distinct process ids, narrow the main query with a processid IN filter, then drop that filter to
 * count every match. Lookups by definition or activity id use Hibernate criteria on the entities
 * instead.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.IndexType;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.IndexTypeNotSupportedException;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processFinder")
@Transactional
public class ProcessFinderImpl extends
        BaseFinderImpl<Process, Long, ProcessDao> implements ProcessFinder {

    /**
     * Definition id "abc" maps to table pm_idx_abc.
     */
    private final String processIndexTablePrefix = "pm_idx_";
    private static final Logger log = LoggerFactory
            .getLogger(ProcessFinderImpl.class);

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private ActivityFinder af;

    @Autowired
    private ProcessDao processDao;

    @Autowired
    private ProcessService ps;

    /**
     * Sets the entity class that the inherited finder's criteria queries work against.
     */
    public ProcessFinderImpl() {
        this.type = ProcessEntity.class;
    }

    @Override
    public List<Process> findByIndexes(String processDefId,
            List<IndexFilter> indexFilters, String... joins) {
        // With count set to false, the private method returns a plain list, which makes this cast
        // valid.
        return (List<Process>) findByIndexes(processDefId, indexFilters, null,
                null, null, false, joins);
    }

    public List<Process> findByIndexes(String processDefId,
            List<IndexFilter> indexFilters, List<Sorter> sorters,
            String... joins) {
        return (List<Process>) findByIndexes(processDefId, indexFilters,
                sorters, null, null, false, joins);
    }

    public CountedResult<Process> findByIndexes(String processDefId,
            List<IndexFilter> indexFilters, List<Sorter> sorters,
            Integer start, Integer limit, String... joins) {
        // With count set to true, the result is a CountedResult, and start and limit page through
        // distinct process ids rather than raw rows.
        return (CountedResult<Process>) findByIndexes(processDefId,
                indexFilters, sorters, start, limit, true, joins);
    }

    @Override
    public List<Process> findByIndexes(String processDefId,
            Map<String, Object> indexes, String... joins) {
        // Each map entry becomes a SimpleIndexFilter on the column named by its key.
        return (List<Process>) findByIndexes(processDefId,
                buildFilters(indexes), null, null, null, false, joins);
    }

    public List<Process> findByIndexes(String processDefId,
            Map<String, Object> indexes, List<Sorter> sorters, String... joins) {
        return (List<Process>) findByIndexes(processDefId,
                buildFilters(indexes), sorters, null, null, false, joins);
    }

    public CountedResult<Process> findByIndexes(String processDefId,
            Map<String, Object> indexes, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        return (CountedResult<Process>) findByIndexes(processDefId,
                buildFilters(indexes), sorters, start, limit, true, joins);

    }

    @Override
    public List<String> findProcessIdsByIndexes(String processDefId,
            Map<String, Object> indexes) {
        // The definition id goes straight into the table name, and buildWhere inlines the values
        // as quoted literals, so no parameters are bound. For example, {status=O'K} gives "where
        // status = 'O''K' ".
        String query = "select distinct processid from " + processIndexTablePrefix
                + processDefId;
        if (indexes != null && !indexes.isEmpty()) {
            query += " where ";
            String where = buildWhere(indexes);
            query += where;
        }
        log.debug("Wykonuje zapytanie: " + query);
        SQLQuery sql = qe.createSQLQuery(query);
        sql.addScalar("processid", StandardBasicTypes.STRING);
        return qe.list(sql);
    }

    /**
     * Joins to the process definition through the alias and matches on its processDefinitionId.
     */
    public List<Process> findByProcessDefinitionId(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
        dc = dc.createAlias("processDefinition", "processDefinition");
        dc.add(Restrictions.eq("processDefinition.processDefinitionId",
                processDefId));
        return findByCriteria(dc);
    }

    public String findProcessIdByActivityId(String activityId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("activityId", activityId));
        Activity act = af.findOne(dc);
        return act.getProcessId();
    }

    @Autowired
    public void setDao(ProcessDao dao) {
        this.dao = dao;
    }

    private Object findByIndexes(String processDefId,
            List<IndexFilter> indexFilters, List<Sorter> sorters,
            Integer start, Integer limit, boolean count, String... joins) {

        // Index definitions are loaded on every call. The select list is built from their ids, and
        // their types decide the scalar types further down.
        List<ProcessIndex> indexes = this.ps.getProcessIndexes(processDefId);
        String query = buildQuery(processDefId, indexes, joins);
        // This has to run before defineBuilder because addScalars reads the types it changes: DATE
        // columns become STRING and are returned as strings. It also rewrites boolean values
        // inside the caller's filter objects.
        convertIndexValues(indexes, indexFilters);
        String countQuery = buildCountQuery(processDefId, indexes, joins);

        IndexFilter ii = null;

        if (count) {
            // The filter list is copied so that the temporary IN filter never lands in the
            // caller's list.
            indexFilters = new ArrayList<IndexFilter>(indexFilters);
            ii = addLimitFilter(processDefId, indexFilters, indexes, start,
                    limit, joins);
        }

        SQLBuilder builder = defineBuilder(query, indexFilters, indexes);
        SQLQuery sql = qe.createSQLQuery(builder);
        // The processtab alias binds the {processtab.*} columns to ProcessEntity, while the index
        // columns come back as scalars alongside it.
        sql.addEntity("processtab", ProcessEntity.class);
        sql.setResultTransformer(new ProcessTransformer(indexes, processDefId));

        List<Process> list = sql.list();

        if (count) {
            // The page's IN filter is removed so that the total counts every matching process. For
            // example, 95 matches with start 40 and limit 20 return 20 processes and a total of
            // 95.
            builder.getFilters().remove(ii);
            countQuery = builder.buildQuery(countQuery);
            builder.setCountQuery(countQuery);
            Long total = qe.count(builder);
            CountedResult<Process> result = new CountedResult<Process>(
                    total.longValue(), list);
            return result;
        } else {
            return list;
        }

    }

    private IndexFilter addLimitFilter(String processDefId,
            List<IndexFilter> indexFilters, List<ProcessIndex> indexes,
            Integer start, Integer limit, String[] joins) {
        // The id query shares the main query's filters, so the page of ids is taken from the same
        // matching set.
        String procIdQuery = buildProcIdQuery(processDefId, indexes, joins);
        List<String> procIds = getProcIds(procIdQuery, indexFilters, indexes,
                start, limit);
        IndexFilter ii = new SimpleIndexFilter("processid", procIds,
                FilterOperator.IN);
        indexFilters.add(ii);
        // The filter is returned so findByIndexes can remove this exact instance before counting.
        return ii;
    }

    private List<String> getProcIds(String procIdQuery,
            List<IndexFilter> indexFilters, List<ProcessIndex> indexes,
            Integer start, Integer limit) {

        SQLBuilder builder = new SQLBuilder();
        builder.setQuery(procIdQuery);
        setFilters(builder, indexFilters);
        builder.addScalar("processid", StandardBasicTypes.STRING);
        // Paging is applied to the distinct process ids, so a process with several index rows
        // still takes only one place on a page.
        SQLQuery sql = qe.createSQLQuery(builder, start, limit);
        return sql.list();
    }

    private String buildWhere(Map<String, Object> indexes) {
        StringBuilder sb = new StringBuilder();
        for (String id : indexes.keySet()) {
            // Single quotes in values are doubled, and each key is written unchanged as a column
            // name. Entries are joined by "and ", whose last four characters are cut off below.
            sb.append(id + " = '" + String.valueOf(indexes.get(id)).replace("'", "''") + "' and ");
        }
        if (sb.length() > 0) {
            // With {a=1, b=2} the text "a = '1' and b = '2' and " loses its final "and ", leaving
            // a trailing space.
            return sb.substring(0, sb.length() - 4);
        } else {
            return "";
        }
    }

    private SQLBuilder defineBuilder(String query,
            List<IndexFilter> indexFilters, List<ProcessIndex> indexes) {
        SQLBuilder builder = new SQLBuilder();
        builder.setQuery(query);
        setFilters(builder, indexFilters);
        addScalars(builder, indexes);
        return builder;
    }

    private void setFilters(SQLBuilder builder, List<IndexFilter> indexFilters) {
        for (IndexFilter indexFilter : indexFilters) {
            builder.addFilter(indexFilter);
        }
    }

    private String buildQuery(String processDefId, List<ProcessIndex> indexes,
            String[] joins) {

        StringBuilder query = new StringBuilder();

        // The select and from parts come first and the join follows, which puts the idx alias in
        // place before the join's ON clause uses it.
        buildProcessSelect(query, processDefId, indexes, joins);
        buildJoins(query, joins);

        log.debug("Base query: {}", query);
        return query.toString();
    }

    private String buildProcIdQuery(String processDefId,
            List<ProcessIndex> indexes, String[] joins) {

        StringBuilder query = new StringBuilder();

        query.append("select distinct processid  ");

        buildFrom(query, processDefId);
        buildJoins(query, joins);

        log.debug("Base processId query: {}", query);
        return query.toString();
    }

    private String buildCountQuery(String processDefId,
            List<ProcessIndex> indexes, String[] joins) {

        StringBuilder query = new StringBuilder();

        // Counting distinct process ids keeps a process with several index rows from being counted
        // more than once.
        query.append("select count(distinct processid) as cnt ");

        buildFrom(query, processDefId);
        buildJoins(query, joins);
        log.debug("Base count query: {}", query);
        return query.toString();
    }

    private void buildJoins(StringBuilder query, String[] joins) {
        // Every query built here joins each index row to its process row, and the processtab alias
        // is the one that addEntity and {processtab.*} refer to.
        query.append("join processes processtab on processtab.id=idx.processid ");
    }

    private void addScalars(SQLBuilder builder, List<ProcessIndex> indexes) {
        // These aliases must match the ones written in buildProcessSelect, or the scalar columns
        // cannot be found.
        builder.addScalar("idxid", StandardBasicTypes.LONG);
        builder.addScalar("idxprocessid", StandardBasicTypes.STRING);
        for (ProcessIndex idx : indexes) {
            builder.addScalar(idx.getId(), getIndexType(idx.getType()));
        }
    }

    private Type getIndexType(IndexType type) {
        // BOOLEAN columns are read as strings, and any type not listed throws
        // IndexTypeNotSupportedException. On the findByIndexes path, DATE has already been changed
        // to STRING before this is called.
        if (type == IndexType.DATE) {
            return StandardBasicTypes.DATE;
        } else if (type == IndexType.DOUBLE) {
            return StandardBasicTypes.DOUBLE;
        } else if (type == IndexType.INTEGER) {
            return StandardBasicTypes.INTEGER;
        } else if (type == IndexType.STRING) {
            return StandardBasicTypes.STRING;
        } else if (type == IndexType.BOOLEAN) {
            return StandardBasicTypes.STRING;
        } else {
            throw new IndexTypeNotSupportedException(type);
        }
    }

    // *****Buduje zapytanie***** // 
    private void buildProcessSelect(StringBuilder query, String processDefId,
            List<ProcessIndex> indexes, String[] joins) {

        // With indexes a and b on definition d this yields "select distinct idx.processid as
        // idxprocessid,idx.id as idxid, a as a,b as b, {processtab.*}  from pm_idx_d idx ".
        // Hibernate expands {processtab.*} into the entity columns.
        query.append("select distinct idx.processid as idxprocessid,idx.id as idxid, ");
        for (ProcessIndex pi : indexes) {
            query.append(pi.getId());
            query.append(" as ");
            query.append(pi.getId());
            query.append(",");
        }
        query.append(" {processtab.*} ");
        buildFrom(query, processDefId);
    }

    private void buildFrom(StringBuilder query, String processDefId) {
        query.append(" from ");
        query.append(processIndexTablePrefix);
        query.append(processDefId);
        // The idx alias is what the join condition and the select list refer to.
        query.append(" idx ");
    }

    // *****Buduje kryteria wyszukiwania***** // 
    private List<IndexFilter> buildFilters(Map<String, Object> indexes) {
        // Each entry is built with the two-argument SimpleIndexFilter constructor, so the key
        // order of the map sets the filter order.
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        for (String id : indexes.keySet()) {
            filters.add(new SimpleIndexFilter(id, indexes.get(id)));
        }
        return filters;
    }

    private void convertIndexValues(List<ProcessIndex> indexes,
            List<IndexFilter> filters) {
        // Collects the ids of BOOLEAN indexes and switches DATE indexes to STRING in place on the
        // loaded ProcessIndex objects.
        List<String> booleanIndexes = new ArrayList<String>();
        for (ProcessIndex index : indexes) {
            if (index.getType() == IndexType.BOOLEAN) {
                booleanIndexes.add(index.getId());
            } else if (index.getType() == IndexType.DATE) {
                index.setType(IndexType.STRING);
            }
        }
        for (IndexFilter indexFilter : filters) {
            if (indexFilter instanceof SimpleIndexFilter) {
                SimpleIndexFilter filter = (SimpleIndexFilter) indexFilter;
                if (booleanIndexes.contains(filter.getColumn())) {
                    Object value = filter.getValue();
                    if (value != null) {
                        // Values for boolean columns become text, for example Boolean.TRUE becomes
                        // "true", which matches the STRING scalar type used for BOOLEAN columns.
                        // Null values and filters that are not SimpleIndexFilter are left
                        // unchanged.
                        filter.setValue(value.toString());
                    }
                }
            }
        }
    }
}
