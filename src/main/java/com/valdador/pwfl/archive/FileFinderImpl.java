/*
 * Looks up WfFile entities and their versions by document index values, process, activity,
 * document class or GUID. Index searches build native SQL against a per-document-class index
 * table, binding the index values through DocumentIndexQueryUtils; the listing and the count share
 * one builder. Process and activity lookups use Hibernate criteria that join activity documents,
 * keep only files that are the newest in their version chain, and collapse duplicate rows to
 * distinct files. The count methods wrap those filters in a distinct-id subquery so each file is
 * counted once.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("fileFinder")
@Transactional
@Provides(FileFinder.class)
public class FileFinderImpl extends BaseFinderImpl<WfFile, Long, WfFileDao> implements FileFinder
{
  private static Logger log = Logger.getLogger(FileService.class);

  /**
   * Used only by buildIdxQuery to load the document class whose index definitions decide how each
   * index value is filtered and bound.
   */
  @Autowired
  private DocumentClassService dcs;

  /**
   * Version lookups go through this DAO, while file lookups go through the inherited dao field.
   */
  @Autowired
  private WfFileVersionDao fvDao;
  
  @Autowired
  private ActivityFinder activityFinder;

  /**
   * Creates the native SQL queries built by buildIdxQuery.
   */
  @Autowired
  private QueryExecutor qe;

  /**
   * Sets the dao.
   * 
   * @param dao
   *          the dao to set
   */
  @Autowired
  public void setDao(WfFileDao dao)
  {
    // Stores the injected DAO in the inherited dao field, which findByGuid queries directly.
    this.dao = dao;
  }

  @Override
  public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId) {
    return findByIndexes(indexes, docClassId, null, null);
  }

  /**
   * Runs two queries: the page itself, then a count that ignores start and limit. For example,
   * with 45 matching files, start 40 and limit 10 give 5 files and a total of 45.
   */
  public CountedResult<WfFile> findByIndexesCounted(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit) {
    List<WfFile> files = findByIndexes(indexes, docClassId, start, limit);
    Long total = countByIndexes(indexes, docClassId);
    return new CountedResult<WfFile>(total, files);
  }

  public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit)
  {
    SQLQuery sql = buildIdxQuery(indexes, docClassId, start, limit, false);
    return sql.list();
  }

  /**
   * With count false, the query selects whole rows and maps them to WfFile with paging applied.
   * With count true, it selects a single Long named "count" and ignores start and limit. A null
   * indexes map is treated as empty, which leaves no WHERE clause and matches every file that has
   * a row in the index table.
   */
  private SQLQuery buildIdxQuery(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit, boolean count)
  {
    if (indexes == null)
      indexes = new HashMap<Long, Object>();
    // Loads the document class with its indexes so each index id maps to an IndexType; that map
    // drives both the WHERE text and the parameter binding.
    DocumentClass dc = dcs.get(docClassId, new String[] { "indexes" });
    Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
    String where = DocumentIndexQueryUtils.buildIdxWhereQuery(indexes, indexTypes);

    StringBuilder sb = new StringBuilder("select ");
    if (count)
      sb.append("count(*) as count ");
    else
      sb.append("* ");
    sb.append("from pm_files join pm_idx000");
    // The index table name is formed by appending the class id, so docClassId 12 gives the table
    // pm_idx00012 joined on idx.fileid.
    sb.append(docClassId);
    sb.append(" idx on idx.fileid=pm_files.id ");
    if (StringUtils.isNotBlank(where)) {
      sb.append("where ");
      sb.append(where);
    }
    String query = sb.toString();
    // Logs the full SQL text at info level on every search and count.
    log.info(query);
    SQLQuery sql = qe.createSQLQuery(query);
    if (!count) {
      if (start != null)
        sql.setFirstResult(start);
      if (limit != null)
        sql.setMaxResults(limit);
      // Maps each result row to the WfFile entity; this only works because the non-count branch
      // selects "*".
      sql.addEntity(WfFile.class);
    } else {
      sql.addScalar("count", StandardBasicTypes.LONG);
    }
    // The WHERE text is built from the full map, but only entries with non-null values are passed
    // on for parameter binding.
    DocumentIndexQueryUtils.setIdxParams(sql, removeNullIndexes(indexes), indexTypes);
    return sql;
  }

  /**
   * Copies into a new map, so the caller's map is left unchanged.
   */
  private Map<Long, Object> removeNullIndexes(Map<Long, Object> indexes)
  {
    Map<Long, Object> result = new HashMap<Long, Object>();
    for (Long idx : indexes.keySet()) {
      Object value = indexes.get(idx);
      if (value != null) {
        result.put(idx, value);
      }
    }
    return result;
  }

  private long countByIndexes(Map<Long, Object> indexes, Long docClassId) {
    SQLQuery sql = buildIdxQuery(indexes, docClassId, null, null, true);
    // The count query is built with the same filters as the listing, so the total matches what
    // paging walks through.
    Long count = (Long)sql.uniqueResult();
    return count.longValue();
  }

  public CountedResult<WfFile> findByDocumentClassName(String documentClassName, Integer start, Integer limit)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    // Inner join on documentClass, so files without a document class are never returned.
    dc.createAlias("documentClass", "documentClass");
    dc.add(Restrictions.eq("documentClass.name", documentClassName));
    return getCountedResult(dc, null, start, limit);

  }

  /**
   * Gets the first version entry of the file specified by id.
   * 
   * @param fileId
   *          id
   * @return the version entry for file or null if there is none
   */
  @Override
  public WfFileVersion getVersionForFile(Long fileId)
  {

    // No ordering is set, so when several version rows reference the file, the one returned
    // depends on the result order of the DAO.
    DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
    dc.add(Restrictions.eq("file.id", fileId));
    List<WfFileVersion> l = fvDao.findByCriteria(dc);
    if (l.isEmpty())
    {
      return null;
    }
    else
      return l.get(0);
  }

  /** {@inheritDoc} */
  @Override
  public WfFileVersion getFileVersion(Long id)
  {
    return fvDao.get(id);
  }

  /** {@inheritDoc} */
  @Override
  public List<WfFile> getDocumentsFromProcess(String processId, String... joins)
  {
    return getDocumentsFromProcess(processId, null, joins);
  }

  /**
   * Returns files attached directly to the process, with no activity on the activity-document
   * link, keeping only the newest file of each version chain. A null docClassName skips the class
   * filter; only getDocumentsFromProcess passes null, since the public overload asserts it is
   * present.
   */
  private List<WfFile> getDocumentsFromProcessAndClass(String processId, FileSorter sorter, String docClassName, String... joins)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    // One file can have several activity-document rows, so the root entities are made distinct to
    // avoid returning duplicates.
    dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

    buildOrder(dc, sorter);

    dc.createAlias("activityDocuments", "activityDocuments");
    dc.createAlias("activityDocuments.process", "process");
    dc.add(Restrictions.eq("process.processId", processId));
    dc.add(Restrictions.isNull("activityDocuments.activity"));
    dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
    // Keeps a file only when its version record names it as the newest file, so older versions of
    // the same document drop out.
    dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
    // Each name in joins is fetched eagerly in the same query; an empty joins list keeps the
    // mapping's default fetching.
    for (String join : joins) {
      dc.setFetchMode(join, FetchMode.JOIN);
    }
    if (docClassName != null) {
      dc.createAlias("documentClass", "documentClass", JoinType.LEFT_OUTER_JOIN);
      dc.add(Restrictions.eq("documentClass.name", docClassName));
    }
    return findByCriteria(dc);
  }

  public List<WfFile> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins)
  {
    Assert.notNull(processId, "[Assertion failed] - this argument is required; it must not be null");
    Assert.notNull(docClassName, "[Assertion failed] - this argument is required; it must not be null");
    return getDocumentsFromProcessAndClass(processId, (FileSorter)null, docClassName, joins);
  }

  public List<WfFile> getDocumentsFromProcess(String processId, FileSorter sorter, String... joins)
  {
    return getDocumentsFromProcessAndClass(processId, sorter, null, joins);
  }

  public List<WfFile> getDocumentsFromOpenedActivities(String processId, FileSorter sorter, String... joins)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

    // Sorting is delegated to buildOrder. Its date tiebreak refers to the activityDocuments alias,
    // which is created just below.
    buildOrder(dc, sorter);

    dc.createAlias("activityDocuments", "activityDocuments");
    dc.createAlias("activityDocuments.process", "process");
    dc.add(Restrictions.eq("process.processId", processId));
    dc.createAlias("activityDocuments.activity", "activity");
    dc.createAlias("activityDocuments.activity.activityState", "activityState");
    // Any state name starting with "open" matches, and the inner join on activity excludes
    // documents attached to the process itself.
    dc.add(Restrictions.like("activityState.name", "open%"));
    dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
    dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
    for (String join : joins) {
      dc.setFetchMode(join, FetchMode.JOIN);
    }
    return findByCriteria(dc);
  }

  @Override
  public List<WfFile> getDocumentsFromOpenedActivities(String processId, String... joins)
  {
    return getDocumentsFromOpenedActivities(processId, null, joins);
  }

  /**
   * A null sorter sorts descending by the default sorter's property. ATTACH_TO_PROCESS_DATE_SORTER
   * sorts ascending, with activityDocuments.id as an ascending tiebreak. Every other sorter sorts
   * descending by its own property.
   */
  private void buildOrder(DetachedCriteria dc, FileSorter sorter)
  {
    if (sorter == null) {
      dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
    } else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
      dc.addOrder(Order.asc(sorter.getValue()));
      dc.addOrder(Order.asc("activityDocuments.id"));
    } else {
      dc.addOrder(Order.desc(sorter.getValue()));
    }
  }

  /** {@inheritDoc} */
  @Override
  public List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins)
  {
    return getDocumentsFromActivity(processId, activityId, null, joins);
  }

  public List<WfFile> getDocumentsFromActivity(String processId, String activityId, FileSorter sorter, String... joins)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    dc.createAlias("activityDocuments", "activityDocuments");
    dc.createAlias("activityDocuments.process", "process");
    dc.add(Restrictions.eq("process.processId", processId));
    dc.createAlias("activityDocuments.activity", "activity");
    dc.add(Restrictions.eq("activity.activityId", activityId));

    dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
    dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
    dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
    for (String join : joins) {
      dc.setFetchMode(join, FetchMode.JOIN);
    }

    // Same rules as buildOrder, except that the date tiebreak uses version.file.id instead of
    // activityDocuments.id.
    if (sorter == null) {
      dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
    } else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
      dc.addOrder(Order.asc(sorter.getValue()));
      dc.addOrder(Order.asc("version.file.id"));
    } else {
      dc.addOrder(Order.desc(sorter.getValue()));
    }

    return findByCriteria(dc);
  }

  /** {@inheritDoc} */
  @Override
  public List<WfFileVersion> getAllVersionsForFile(Long fileId)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
    dc.add(Restrictions.eq("file.id", fileId));
    // Only the first version row is fetched (offset 0, limit 1); its newestFile id identifies the
    // version chain. All version rows pointing at that newest file are then returned, so any file
    // in a chain yields the whole chain, and a file with no version row yields an empty list.
    List<WfFileVersion> filesVersions = fvDao.findByCriteria(dc, Integer.valueOf(0), Integer.valueOf(1));
    if (filesVersions.size() > 0) {
      DetachedCriteria dcV = DetachedCriteria.forClass(WfFileVersion.class);
      dcV.add(Restrictions.eq("newestFile.id", filesVersions.get(0).getNewestFile().getId()));
      return fvDao.findByCriteria(dcV);
    }

    return new ArrayList<WfFileVersion>();
  }

  /**
   * find document in given document class
   * @param documentClassId
   * @return list of documents form given document class
   */
  public List<WfFile> getAllDocumentsFromDocumentClass(String documentClassId)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    // The id arrives as a String and is parsed with Long.valueOf, so a non-numeric value throws
    // NumberFormatException.
    dc.add(Restrictions.eq("documentClass.id", Long.valueOf(documentClassId)));

    return findByCriteria(dc);
  }

  /**
   * find document in given document class
   * @param documentClassId
   * @param offset
   * @param limit
   * @return list of documents form given document class
   */
  @Override
  public List<WfFile> getDocumentsFromDocumentClass(String documentClassId, Integer offset, Integer limit)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    dc.add(Restrictions.eq("documentClass.id", Long.valueOf(documentClassId)));

    // Sorting by id ascending keeps pages stable across successive offset and limit calls.
    dc.addOrder(Order.asc("id"));

    return findByCriteria(dc, offset, limit);
  }

  @Override
  public List<WfFile> getDocumentsWithoutGuidFromDocumentClass(long documentClassId, @Nullable Integer limit)
  {
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    dc.add(Restrictions.eq("documentClass.id", documentClassId));
    dc.add(Restrictions.isNull("guid"));
    // No offset is applied, and a null limit leaves the result unbounded.
    return findByCriteria(dc, null, limit);
  }

  @Override
  public Long getDocumentsFromProcessCount(String processId)
  {
    DetachedCriteria detachedCriteria = DetachedCriteria.forClass(WfFile.class);
    // Counting through an id subquery counts each file once, even when it has several
    // activity-document rows.
    detachedCriteria.add(Subqueries.propertyIn("id", createDistinctSubquery(processId, null)));

    return count(detachedCriteria);
  }

  @Override
  public Long getDocumentsFromActivityCount(String processId, String activityId)
  {
    DetachedCriteria detachedCriteria = DetachedCriteria.forClass(WfFile.class);
    detachedCriteria.add(Subqueries.propertyIn("id", createDistinctSubquery(processId, activityId)));

    return count(detachedCriteria);
  }

  /**
   * Applies the same process and newest-version filters as the listing methods, projected to
   * distinct file ids. A null activityId restricts to process-level documents; otherwise only
   * documents linked to that activity match. Neither sorting nor open-activity state is applied
   * here.
   */
  private DetachedCriteria createDistinctSubquery(String processId, String activityId)
  {
    DetachedCriteria subquery = DetachedCriteria.forClass(WfFile.class, "file");
    subquery.setProjection(Projections.distinct(Projections.property("file.id")));
    subquery.createAlias("file.activityDocuments", "activityDocuments");
    subquery.createAlias("activityDocuments.process", "process");
    subquery.add(Restrictions.eq("process.processId", processId));

    if (activityId != null) {
      subquery.createAlias("activityDocuments.activity", "activity", JoinType.LEFT_OUTER_JOIN);
      subquery.add(Restrictions.eq("activity.activityId", activityId));
    } else {
      subquery.add(Restrictions.isNull("activityDocuments.activity"));
    }

    subquery.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
    subquery.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
    subquery.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
    subquery.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
    return subquery;
  }

  public WfFile findByGuid(UUID guid)
  {
    // A null GUID returns null without querying.
    if (guid == null) {
      return null;
    }
    DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
    dc.add(Restrictions.eq("guid", guid));
    dc.createAlias("documentClass", "documentClass", JoinType.LEFT_OUTER_JOIN);
    List<WfFile> files = dao.findByCriteria(dc);
    // Returns the first match, or null when no file carries the GUID.
    return files.isEmpty() ? null : files.get(0);
  }
}
