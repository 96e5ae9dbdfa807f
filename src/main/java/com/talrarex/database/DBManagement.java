package com.talrarex.database;

import java.sql.Connection;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;
import com.valdador.pwfl.persistence.comments.CommentDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.criterion.DetachedCriteria;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The legacy access to the program's database: saved search views, their variables and shares,
 * reports, their variables and rights, and comments. The work is done by CoreTools and the DAOs on the root context's session.
 */
public class DBManagement
{
	private final HttpServletRequest request;

	public DBManagement()
	{
		this(null);
	}

	/**
	 * The request whose user and locale the caller works for.
	 */
	public DBManagement(HttpServletRequest request)
	{
		this.request = request;
	}

	public UserSearchViewTable getUserSearchView(String sViewId)
	{
		return CoreTools.getUserSearchView(sViewId);
	}

	/**
	 * Every stored view, ordered by name.
	 */
	public ArrayList<UserSearchViewTable> GetAllUserSearchViews()
	{
		return new ArrayList<>(HibernateUtil.getSession()
				.createQuery("from UserSearchViewTable order by viewName, id", UserSearchViewTable.class).list());
	}

	public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(String sUserName, String sType)
	{
		return CoreTools.getAllUserSearchViewsForUserWithType(sUserName, sType);
	}

	/**
	 * The views of the source (e.g. "advanceSearch") that the user may open.
	 */
	public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserSource(String sUserName, String sSource)
	{
		ArrayList<UserSearchViewTable> views = CoreTools.getAvailableViewsForUser(sUserName);
		views.removeIf(view -> !sSource.equals(view.getSource()));
		return views;
	}

	/**
	 * Copies of the view's stored variables: a search that fills in its filters leaves the stored ones as they are.
	 */
	public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String sViewId)
	{
		ArrayList<AdvanceSearchVariableTable> variables = new ArrayList<>();
		CoreTools.getAllAdvanceSearchVariableInView(sViewId).forEach(variable -> variables.add(variable.toBuilder().build()));
		return variables;
	}

	public AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String sName, String sViewId)
	{
		return CoreTools.getAdvanceSearchVariableByNameAndViewId(sName, sViewId);
	}

	/**
	 * The number of processes that the advanced search finds, from the count query that
	 * AdavanceProcessSearch built for the same variables and user.
	 */
	public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] searchVariables, String sUserName, String sCountQuery)
	{
		return (int) CoreTools.getSizeAdavanceProcessSearch(sCountQuery);
	}

	/**
	 * The number of processes that the engine created from the package's version (its instance
	 * tables), whatever their state: a package with any cannot be unloaded.
	 */
	public static Long getCreatedProcessesForPackageCount(Package pack)
	{
		Number count = (Number) HibernateUtil.getSession().createNativeQuery("SELECT count(*) FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE d.packageid = :packageId AND d.processdefinitionversion = :version")
				.setParameter("packageId", pack.getId())
				.setParameter("version", Long.valueOf(pack.getInternalVersion()))
				.uniqueResult();
		return count.longValue();
	}

	/**
	 * Stores the comment and gives back its id.
	 */
	public Long addComments(CommentsTable comment)
	{
		return CommentDAO.addComment(comment);
	}

	/**
	 * Writes the process's row of its definition's index table (see CoreTools).
	 */
	public void SaveVariableValuesToDB(SharkTransaction sharkTransaction, Package pack, WfProcess process,
			Map<String, Object> processContext) throws Exception
	{
		CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, processContext);
	}

	/**
	 * Every document class, in the order of their ids.
	 */
	public ArrayList<DocClassTable> GetAllDocClasses()
	{
		return new ArrayList<>(HibernateUtil.getSession().createQuery("from DocClassTable order by id", DocClassTable.class).list());
	}

	/**
	 * The document of the id in the class, with its index values as text; null where there is none.
	 */
	public DocumentData GetDocument(String sDocClassId, String sDocumentId)
	{
		WfDocument document = FinderFactory.getDocumentFinder().getDocument(Long.valueOf(sDocumentId), Long.valueOf(sDocClassId));
		return document == null ? null : SpringContext.getBean(DocumentDataService.class).fill(new DocumentData(), document);
	}

	/**
	 * The processes that the search form's variables find for the user, a page of them (limit from
	 * offset); the count query of the same search goes into vCountQuery. The search lists the
	 * users of each activity in one row (AdvanceProcessSearcherContractorsFeature).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] searchVariables, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName, Vector vCountQuery, boolean checkRights)
	{
		return AdvanceProcessSearcherContractorsFeature.search(searchVariables, sUserName, limit, offset, iSortOrderType,
				sSortColumnName, vCountQuery, checkRights, false, false, false, true);
	}

	/**
	 * The reports of the type: "public" ones, the user's "private" ones, else all of the user's own.
	 */
	public ArrayList<ReportsTable> GetAllReportsForUserWithType(String sUserName, String sType)
	{
		String hql = "public".equalsIgnoreCase(sType) ? "from ReportsTable where accessLevel = :level"
				: "private".equalsIgnoreCase(sType) ? "from ReportsTable where accessLevel = :level and userName = :user"
				: "from ReportsTable where userName = :user";
		org.hibernate.query.Query<ReportsTable> query = HibernateUtil.getSession().createQuery(hql + " order by reportName, id", ReportsTable.class);
		if (hql.contains(":level"))
		{
			query.setParameter("level", "public".equalsIgnoreCase(sType) ? ReportsTable.REPORT_ACCESS_PUBLIC : ReportsTable.REPORT_ACCESS_PRIVATE);
		}
		if (hql.contains(":user"))
		{
			query.setParameter("user", sUserName);
		}
		return new ArrayList<>(query.list());
	}

	/**
	 * Null where no report has the id.
	 */
	public ReportsTable getReport(String sReportId)
	{
		return CoreTools.isParseableToType(sReportId, Long.class)
				? HibernateUtil.getSession().get(ReportsTable.class, Long.valueOf(sReportId)) : null;
	}

	/**
	 * Whether the user owns the report, it is public, or it is shared with the user or one of the
	 * user's groups.
	 */
	public boolean hasRightsToReport(String sUserName, String sReportId)
	{
		if (!CoreTools.isParseableToType(sReportId, Long.class))
		{
			return false;
		}
		Long count = HibernateUtil.getSession().createQuery("select count(*) from ReportsTable r where r.id = :id and"
				+ " (r.userName = :user or r.accessLevel = :public"
				+ " or str(r.id) in (select p.reportId from ReportsProtectionTable p where"
				+ " (p.shareUserId = :user and (p.isGroup is null or p.isGroup <> 'true'))"
				+ " or (p.isGroup = 'true' and p.shareUserId in"
				+ " (select g.name from User u join u.groups g where u.userName = :user))))", Long.class)
				.setParameter("id", Long.valueOf(sReportId))
				.setParameter("user", sUserName)
				.setParameter("public", ReportsTable.REPORT_ACCESS_PUBLIC)
				.uniqueResult();
		return count > 0;
	}

	public ArrayList<ReportVariableTable> GetAllVariableInReport(String sReportId)
	{
		return new ArrayList<>(HibernateUtil.getSession().createQuery("from ReportVariableTable where reportid = :reportId order by id",
				ReportVariableTable.class).setParameter("reportId", sReportId).list());
	}

	/**
	 * The action of the document class that has the name, or null where none has it.
	 */
	public ActionTable getActionInDocClassByName(String sDocClassId, String sActionName)
	{
		if (!CoreTools.isParseableToType(sDocClassId, Long.class))
		{
			return null;
		}
		return HibernateUtil.getSession().createQuery("from ActionTable where docclassId = :docClassId and actionName = :name",
				ActionTable.class).setParameter("docClassId", Long.valueOf(sDocClassId)).setParameter("name", sActionName)
				.setMaxResults(1).uniqueResult();
	}

	/**
	 * An action of the document class with the same source, new-version flag, type and values (a
	 * null value matches an empty column), or null where none has them.
	 */
	public ActionTable getActionInDocClassByDef(String sDocClassId, String sActionSource, Boolean invokeForNewVersion,
			String sActionType, String sValue, String sValue2)
	{
		if (!CoreTools.isParseableToType(sDocClassId, Long.class))
		{
			return null;
		}
		Map<String, Object> values = new java.util.LinkedHashMap<>();
		values.put("actionSource", sActionSource);
		values.put("invokeForNewVersion", invokeForNewVersion);
		values.put("actionType", sActionType);
		values.put("actionValue", sValue);
		values.put("actionValue2", sValue2);
		StringBuilder hql = new StringBuilder("from ActionTable where docclassId = :docClassId");
		values.forEach((name, value) -> hql.append(" and ").append(name).append(value == null ? " is null" : " = :" + name));
		org.hibernate.query.Query<ActionTable> query = HibernateUtil.getSession().createQuery(hql.toString(), ActionTable.class)
				.setParameter("docClassId", Long.valueOf(sDocClassId));
		values.forEach((name, value) -> {
			if (value != null)
			{
				query.setParameter(name, value);
			}
		});
		return query.setMaxResults(1).uniqueResult();
	}

	/**
	 * Stores the report's changed name, description and result settings.
	 */
	public void changeReport(ReportsTable report)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.merge(report);
		});
	}

	/**
	 * Stores the report's variable: a new one where it has no id, else over the stored one.
	 */
	public void updateReportVariable(ReportVariableTable variable)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.saveOrUpdate(variable);
		});
	}

	/**
	 * Stores the template (a file by its path and name, of a process); its new id.
	 */
	public long addDocumentTemplate(DocumentTemplateTable documentTemplate)
	{
		return SpringContext.getBean(DocumentTemplateService.class).addDocumentTemplate(documentTemplate);
	}

	/**
	 * A connection to the program's database (null where none can be had); CloseConnection gives it back.
	 */
	public static Connection ConnectToDB()
	{
		return DBUtils.connectToDB();
	}

	public static boolean CloseConnection(Connection con)
	{
		return DBUtils.closeConnection(con);
	}

	/**
	 * Every process type, ordered by name.
	 */
	public ArrayList<ProcessTypesTable> GetAllProcessTypes()
	{
		return new ArrayList<>(HibernateUtil.getSession()
				.createQuery("from ProcessTypesTable order by SProcessTypeName", ProcessTypesTable.class).list());
	}

	/**
	 * Stores the substitution and gives back its new id; -1 where it could not be stored.
	 */
	public long addUsersDelegation(UserDelegationsTable delegation)
	{
		try
		{
			return TransactionWrapper.get().doInHibernateTransaction(session -> (Long) session.save(delegation));
		}
		catch (RuntimeException e)
		{
			org.slf4j.LoggerFactory.getLogger(DBManagement.class).error(e.getMessage(), e);
			return -1;
		}
	}

	/** The index table of the process type. */
	public String GetProcessTypesTable(String sProcessDefId)
	{
		return CoreTools.GetProcessTypesTable(sProcessDefId);
	}

	/** The directory domains (their ids and names), as the domains' page lists them. */
	public ArrayList<DomainTable> GetAllDomains()
	{
		ArrayList<DomainTable> domains = new ArrayList<>();
		for (com.valdador.pwfl.administration.user.Domain domain : SpringContext.getBean(com.valdador.pwfl.administration.user.DomainService.class).getDomainList())
		{
			domains.add(new DomainTable(String.valueOf(domain.getId()), domain.getDomainName(), null, null, null, null, null, null, null));
		}
		return domains;
	}

	/** The shares of the user's calendars. */
	public ArrayList<CalendarShareTable> GetAllUserCalendarShare(String sUserName)
	{
		return new ArrayList<>(HibernateUtil.getSession().createQuery("from CalendarShareTable where ownerId = :owner order by id",
				CalendarShareTable.class).setParameter("owner", sUserName).list());
	}

	public void deleteUserCalendarShare(String sCalendarShareId)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				session.createQuery("delete from CalendarShareTable where id = :id").setParameter("id", Long.valueOf(sCalendarShareId)).executeUpdate());
	}

	/** The shares of the view. */
	public ArrayList<UserSearchViewProtectionTable> getUserSearchViewProtection(String sViewId)
	{
		return new ArrayList<>(HibernateUtil.getSession().createQuery("from UserSearchViewProtectionTable where viewId = :viewId order by id",
				UserSearchViewProtectionTable.class).setParameter("viewId", Long.valueOf(sViewId)).list());
	}

	public void deleteUserSearchViewProtection(String sProtectionId)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				session.createQuery("delete from UserSearchViewProtectionTable where id = :id").setParameter("id", Long.valueOf(sProtectionId)).executeUpdate());
	}

	public void changeUserSearchView(UserSearchViewTable userSearchView)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				session.merge(userSearchView));
	}

	/**
	 * Writes the process's row of its definition's index table (see CoreTools), in the thread's
	 * engine transaction or in one of its own.
	 */
	public void SaveVariableValuesToDB(Package pack, WfProcess process, Map<String, Object> processContext) throws Exception
	{
		new SharkTransactionTemplate().execute((sharkTransaction, status) -> {
			CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, processContext);
			return null;
		});
	}

	/**
	 * The document of the file in the class, with its index values as text; null where there is none.
	 */
	public static DocumentData GetDocumentByFileId(String sDocClassId, String sFileId)
	{
		return SpringContext.getBean(DocumentDataService.class).getDocumentDataByFileId(Long.valueOf(sDocClassId), Long.valueOf(sFileId));
	}

	/**
	 * The names of all users of the system, active or not.
	 */
	public static List<String> getAllUsers()
	{
		return FinderFactory.getUserFinder().findByCriteria(DetachedCriteria.forClass(User.class), null, null, false)
				.stream().map(User::getUserName).collect(Collectors.toList());
	}

	/**
	 * The LDAP domain of the name (pm_domains, through the domain service), with the connection
	 * data that a DomainTable carries; null where there is none.
	 */
	public DomainTable getDomainByName(String domainName)
	{
		Domain domain = SpringContext.getBean(DomainService.class).getByName(domainName);
		if (domain == null)
		{
			return null;
		}
		DomainTable domainTable = new DomainTable();
		domainTable.setId(domain.getId());
		domainTable.setDomainName(domain.getDomainName());
		domainTable.setDomainServerAdres(domain.getDomainServerAdres());
		domainTable.setDomainServerPort(domain.getDomainServerPort());
		domainTable.setDomainUser(domain.getDomainUser());
		domainTable.setDomainUserPassword(domain.getDomainUserPassword());
		domainTable.setDomainBaseSearch(domain.getDomainBaseSearch());
		domainTable.setLdapOverSsl(domain.isLdapOverSsl());
		return domainTable;
	}

	/**
	 * The next value of the program database's sequence of that name (an error where there is no such sequence).
	 */
	public static Long getNextSequenceValue(String sSequenceName)
	{
		return new org.springframework.jdbc.core.JdbcTemplate(SpringContext.getBean(javax.sql.DataSource.class))
				.queryForObject("select nextval(?::regclass)", Long.class, sSequenceName);
	}

	/**
	 * The indexes of the link (pm_link_index, through its entity), in their order.
	 */
	public ArrayList<LinkIndexTable> GetAllLinkIndecies(String sLinkId)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.link.id, i.name, i.description, i.type, i.order from "
				+ "LinkIndex i where i.link.id = :linkId order by i.order, i.id", Object[].class).setParameter("linkId", Long.valueOf(sLinkId))
				.list().stream().map(DBManagement::toLinkIndexTable).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * The link's index of the id; null where there is none.
	 */
	public LinkIndexTable getLinkIndex(String sLinkIndexId)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.link.id, i.name, i.description, i.type, i.order from "
				+ "LinkIndex i where i.id = :id", Object[].class).setParameter("id", Long.valueOf(sLinkIndexId))
				.list().stream().map(DBManagement::toLinkIndexTable).findFirst().orElse(null);
	}

	/**
	 * Stores the link index's link, name, description and type.
	 */
	public void changeLinkIndex(LinkIndexTable index)
	{
		TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> {
			com.valdador.pwfl.archive.LinkIndex linkIndex = session.get(com.valdador.pwfl.archive.LinkIndex.class, index.getId());
			linkIndex.setLink(session.load(com.valdador.pwfl.archive.Link.class, index.getLinkId()));
			linkIndex.setName(index.getIndexName());
			linkIndex.setDescription(index.getIndexDescription());
			linkIndex.setType(toIndexType(index.getIndexType()));
		});
	}

	/**
	 * The legacy name of an index type ("float", "dateTime", the others in lower case) and back; a
	 * list's values are text.
	 */
	private static com.valdador.pwfl.archive.IndexType toIndexType(String sIndexType)
	{
		switch (sIndexType.toLowerCase())
		{
			case "float": return com.valdador.pwfl.archive.IndexType.DOUBLE;
			case "list": return com.valdador.pwfl.archive.IndexType.STRING;
			default: return com.valdador.pwfl.archive.IndexType.valueOf(sIndexType.toUpperCase());
		}
	}

	private static LinkIndexTable toLinkIndexTable(Object[] row)
	{
		com.valdador.pwfl.archive.IndexType type = (com.valdador.pwfl.archive.IndexType) row[4];
		LinkIndexTable index = new LinkIndexTable((Long) row[1], (String) row[2], (String) row[3], toLegacyIndexType(type), null);
		index.setId((Long) row[0]);
		index.setIndexOrder((Long) row[5]);
		return index;
	}

	/**
	 * The document class's index of the id (its type in the legacy name, as a link index's), with
	 * its values and order; null where there is none.
	 */
	public static IndexTable getIndex(String sIndexId)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.documentClass.id, i.name, i.description, i.type, i.values, i.orderId "
				+ "from DocumentClassIndex i where i.id = :id", Object[].class).setParameter("id", Long.valueOf(sIndexId))
				.list().stream().map(DBManagement::toIndexTable).findFirst().orElse(null);
	}

	/**
	 * The indexes of the document class, in their order.
	 */
	public ArrayList<IndexTable> GetAllIndecies(String sDocClassId)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.documentClass.id, i.name, i.description, i.type, i.values, i.orderId "
				+ "from DocumentClassIndex i where i.documentClass.id = :id order by i.orderId, i.id", Object[].class)
				.setParameter("id", Long.valueOf(sDocClassId)).list().stream().map(DBManagement::toIndexTable)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * The link connections that join the document class's index.
	 */
	public List<LinkConnectionTable> getLinkConnectionByDocumentClassIndex(String sIndexId)
	{
		return HibernateUtil.getSession().createQuery("select c.link.id from LinkConnection c where c.documentClassIndex.id = :id order by c.id",
				Long.class).setParameter("id", Long.valueOf(sIndexId)).list().stream().map(LinkConnectionTable::new).collect(Collectors.toList());
	}

	/**
	 * Removes the index from its document class (through the document class service).
	 */
	public void deleteIndex(String sIndexId)
	{
		IndexTable index = getIndex(sIndexId);
		SpringContext.getBean(com.valdador.pwfl.archive.DocumentClassService.class).removeIndexFromDocumentClass(index.getDocclassId(),
				index.getIndexName());
	}

	/**
	 * The highest order of the document class's indexes; null where it has none.
	 */
	public Long getMaxOrderIndex(String sDocClassId)
	{
		return HibernateUtil.getSession().createQuery("select max(i.orderId) from DocumentClassIndex i where i.documentClass.id = :id", Long.class)
				.setParameter("id", Long.valueOf(sDocClassId)).uniqueResult();
	}

	/**
	 * Adds the index to its document class (through the document class service, which adds its column).
	 */
	public void addIndex(IndexTable index)
	{
		SpringContext.getBean(com.valdador.pwfl.archive.DocumentClassService.class).addIndexToDocumentClass(index.getDocclassId(),
				com.valdador.pwfl.archive.DocumentClassIndex.builder().name(index.getIndexName()).description(index.getIndexDescription())
						.type(toIndexType(index.getIndexType())).values(index.getIndexValue()).orderId(index.getIndexOrderId()).build());
	}

	/**
	 * Stores the index's name, description and values (its type and column stay).
	 */
	public void changeIndex(IndexTable index)
	{
		TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> {
			com.valdador.pwfl.archive.DocumentClassIndex stored = session.get(com.valdador.pwfl.archive.DocumentClassIndex.class, index.getId());
			stored.setName(index.getIndexName());
			stored.setDescription(index.getIndexDescription());
			stored.setValues(index.getIndexValue());
		});
	}

	private static IndexTable toIndexTable(Object[] row)
	{
		IndexTable index = new IndexTable((Long) row[1], (String) row[2], (String) row[3], toLegacyIndexType((com.valdador.pwfl.archive.IndexType) row[4]),
				(String) row[5]);
		index.setId((Long) row[0]);
		index.setIndexOrderId((Long) row[6]);
		return index;
	}

	private static String toLegacyIndexType(com.valdador.pwfl.archive.IndexType type)
	{
		return type == null ? null : type == com.valdador.pwfl.archive.IndexType.DOUBLE ? "float"
				: type == com.valdador.pwfl.archive.IndexType.DATETIME ? "dateTime" : type.name().toLowerCase();
	}

	/** Stores a new directory domain (its password as the domain holds it, encrypted); its id. */
	public long addDomain(DomainTable domainTable)
	{
		com.valdador.pwfl.administration.user.Domain domain = new com.valdador.pwfl.administration.user.Domain();
		copyDomain(domainTable, domain);
		return com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> (Long) session.save(domain));
	}

	/** The directory domain of that id, its password encrypted; null when there is none. */
	public DomainTable getDomain(String sDomainId)
	{
		com.valdador.pwfl.administration.user.Domain domain = SpringContext.getBean(com.valdador.pwfl.administration.user.DomainService.class).getDomain(Long.valueOf(sDomainId));
		if (domain == null)
		{
			return null;
		}
		DomainTable domainTable = new DomainTable(String.valueOf(domain.getId()), domain.getDomainName(), domain.getDomainServerAdres(), domain.getDomainServerPort(),
				domain.getDomainUser(), domain.getDomainUserPassword(), domain.getDomainBaseSearch(), domain.getUsernameTemplate(), null);
		domainTable.setUsernameMapping(domain.getUsernameMapping());
		domainTable.setFirstnameMapping(domain.getFirstnameMapping());
		domainTable.setLastnameMapping(domain.getLastnameMapping());
		domainTable.setEmailMapping(domain.getEmailMapping());
		domainTable.setMemberMapping(domain.getMemberMapping());
		domainTable.setMemberOfMapping(domain.getMemberOfMapping());
		domainTable.setNumberMapping(domain.getNumberMapping());
		return domainTable;
	}

	/** Writes the domain's values over the stored domain of its id. */
	public void changeDomain(DomainTable domainTable)
	{
		com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				copyDomain(domainTable, session.get(com.valdador.pwfl.administration.user.Domain.class, domainTable.getId())));
	}

	private static void copyDomain(DomainTable domainTable, com.valdador.pwfl.administration.user.Domain domain)
	{
		domain.setDomainName(domainTable.getDomainName());
		domain.setDomainServerAdres(domainTable.getDomainServerAdres());
		domain.setDomainServerPort(domainTable.getDomainServerPort());
		domain.setDomainUser(domainTable.getDomainUser());
		domain.setDomainUserPassword(domainTable.getDomainUserPassword());
		domain.setDomainBaseSearch(domainTable.getDomainBaseSearch());
		domain.setUsernameTemplate(domainTable.getUsernameTemplate());
		domain.setUsernameMapping(domainTable.getUsernameMapping());
		domain.setFirstnameMapping(domainTable.getFirstnameMapping());
		domain.setLastnameMapping(domainTable.getLastnameMapping());
		domain.setEmailMapping(domainTable.getEmailMapping());
		domain.setMemberMapping(domainTable.getMemberMapping());
		domain.setMemberOfMapping(domainTable.getMemberOfMapping());
		domain.setNumberMapping(domainTable.getNumberMapping());
	}

	/**
	 * The document class of the id, or null where none has it.
	 */
	public static DocClassTable getDocClass(String sDocClassId)
	{
		return HibernateUtil.getSession().get(DocClassTable.class, Long.valueOf(sDocClassId));
	}

	/**
	 * Gives the document of the file in the class the values of the map (index id as text to value; the entry
	 * "fileID" names the file) and returns the document's id.
	 */
	public long SaveIndeciesToDB(HashMap<String, Object> hmIndecies, DocClassTable docClass, Long fileId)
	{
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		hmIndecies.forEach((indexId, value) -> {
			if (!indexId.equals("fileID"))
			{
				indexes.put(Long.valueOf(indexId), value);
			}
		});
		ServiceFactory.getFileService().changeFileIndexes(fileId, indexes);
		return FinderFactory.getDocumentFinder().findByFileId(fileId, docClass.getId()).getId();
	}

	/**
	 * Removes the document of the id in the class from the archive, with its file. The request, which callers
	 * outside one leave null, is not read.
	 */
	public void DeleteDocumentFromArchive(HttpServletRequest request, String sDocClassId, String sDocumentId)
	{
		ServiceFactory.getDocumentService().deleteDocument(ServiceFactory.getDocumentService().getDocument(Long.valueOf(sDocumentId),
				Long.valueOf(sDocClassId)));
	}

	/**
	 * The document class of the name, or null where none has it.
	 */
	public DocClassTable getDocClassByName(String sDocClassName)
	{
		return HibernateUtil.getSession().createQuery("from DocClassTable where docClassName = :name order by id", DocClassTable.class)
				.setParameter("name", sDocClassName).setMaxResults(1).uniqueResult();
	}

	/**
	 * The actions of the document class of the id, in the order they were stored.
	 */
	public static ArrayList<ActionTable> GetAllActions(String sDocClassId)
	{
		return new ArrayList<>(HibernateUtil.getSession().createQuery("from ActionTable where docclassId = :docClassId order by id",
				ActionTable.class).setParameter("docClassId", Long.valueOf(sDocClassId)).list());
	}

	/**
	 * The document template of the name, or null where none has it.
	 */
	public DocumentTemplateTable getDocumentTemplateByName(String sTemplateName)
	{
		return HibernateUtil.getSession().createQuery("from DocumentTemplateTable where templateName = :name order by id",
				DocumentTemplateTable.class).setParameter("name", sTemplateName).setMaxResults(1).uniqueResult();
	}

	/**
	 * The link of the name (the first stored where several have it), with the ids of the document
	 * classes that it joins; null where there is none.
	 */
	public LinkTable getLinkByName(String sLinkName)
	{
		List<Long> ids = HibernateUtil.getSession().createQuery("select l.id from Link l where l.name = :name order by l.id", Long.class)
				.setParameter("name", sLinkName).setMaxResults(1).list();
		return ids.isEmpty() ? null : getLink(ids.get(0).toString());
	}

	/**
	 * The link of the id, with the ids of the document classes that it joins; null where there is none.
	 */
	public LinkTable getLink(String sLinkId)
	{
		return com.valdador.pwfl.persistence.links.LinkDAO.getLink(sLinkId);
	}

	/**
	 * The link's index of the name; null where the link has none.
	 */
	public LinkIndexTable getLinkIndexByName(String sLinkId, String sIndexName)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.link.id, i.name, i.description, i.type, i.order from LinkIndex i "
				+ "where i.link.id = :linkId and i.name = :name order by i.id", Object[].class).setParameter("linkId", Long.valueOf(sLinkId))
				.setParameter("name", sIndexName).setMaxResults(1).list().stream().map(DBManagement::toLinkIndexTable).findFirst().orElse(null);
	}

	/**
	 * The connections of the link's index: each joins it with an index of one document class.
	 */
	public ArrayList<LinkConnectionTable> getLinkConnectionByLinkIndex(String sLinkIndexId)
	{
		return HibernateUtil.getSession().createQuery("select c.link.id, c.documentClass.id, c.documentClassIndex.id from LinkConnection c "
				+ "where c.linkIndex.id = :id order by c.id", Object[].class).setParameter("id", Long.valueOf(sLinkIndexId)).list().stream()
				.map(row -> new LinkConnectionTable((Long) row[0], (Long) row[1], (Long) row[2])).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Removes the document class's action of the id.
	 */
	public void deleteAction(String sActionId)
	{
		TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				session.delete(session.get(ActionTable.class, Long.valueOf(sActionId))));
	}

	/**
	 * Removes the process's document template of the id (its file stays).
	 */
	public void deleteDocumentTemplate(String sTemplateId)
	{
		TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) ->
				session.delete(session.get(DocumentTemplateTable.class, Long.valueOf(sTemplateId))));
	}

	/**
	 * The document class's index of the name, or null where the class has none.
	 */
	public IndexTable getIndexByNameInDocClass(String sDocClassId, String sIndexName)
	{
		return HibernateUtil.getSession().createQuery("select i.id, i.documentClass.id, i.name, i.description, i.type, i.values, i.orderId "
				+ "from DocumentClassIndex i where i.documentClass.id = :id and i.name = :name order by i.id", Object[].class)
				.setParameter("id", Long.valueOf(sDocClassId)).setParameter("name", sIndexName).setMaxResults(1).list().stream()
				.map(DBManagement::toIndexTable).findFirst().orElse(null);
	}

	/**
	 * The documents of the class (with their index values as text) whose indexes hold the given
	 * texts; an index given an empty text is not searched on. They come in the order stored, at most
	 * iLimit of them (0: all). The other arguments, which every caller leaves empty or zero, narrow
	 * nothing.
	 */
	public static ArrayList<DocumentData> SearchDocClass(HashMap<IndexTable, String> hmIndecies, String sDocClassId, String sUserName,
			String sSortIndexId, String sSortDirection, int iLimit, int iStart, int iVersion, int iExpired, long lProcessId)
	{
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		hmIndecies.forEach((index, value) -> {
			if (value != null && !value.isEmpty()) {
				filters.add(params -> {
					String param = "v" + params.size();
					params.put(param, value);
					return "cast(idx.idx000" + index.getId() + " as varchar) = :" + param;
				});
			}
		});
		List<WfDocument> documents = FinderFactory.getDocumentFinder().findByIndexes(Long.valueOf(sDocClassId), filters, null, null,
				iLimit > 0 ? iLimit : null).getData();
		DocumentDataService service = SpringContext.getBean(DocumentDataService.class);
		return documents.stream().map(document -> service.fill(new DocumentData(), document)).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * The document template of the id, or null where none has it.
	 */
	public DocumentTemplateTable getDocumentTemplate(String sTemplateId)
	{
		return HibernateUtil.getSession().get(DocumentTemplateTable.class, Long.valueOf(sTemplateId));
	}

	/**
	 * Writes the notification's name, subject, template, condition and whether it goes to the
	 * performers over the stored notification of its id.
	 */
	public void changeNotificationDef(NotificationDefTable notification)
	{
		TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> {
			com.talrarex.database.notifications.NotificationDefTable stored = session.get(
					com.talrarex.database.notifications.NotificationDefTable.class, notification.getId());
			stored.setName(notification.getName());
			stored.setSubject(notification.getSubject());
			stored.setTemplatePath(notification.getTemplatePath());
			stored.setConditionType(notification.getConditionType());
			stored.setConditionVarName(notification.getConditionVarName());
			stored.setConditionVal(notification.getConditionVal());
			stored.setRecipientPerformer(notification.getRecipientPerformer());
		});
	}

	/**
	 * Removes the user's or group's rights to the document classes, with their conditions.
	 */
	public void deleteDocClassConditionProtection(String sResourceId, boolean bGroup)
	{
		SpringContext.getBean(com.valdador.pwfl.administration.archive.DocumentClassProtectionService.class)
				.deleteDocumentClassProtectionForResource(sResourceId, bGroup);
	}

	/**
	 * Gives the document of the id in the class the values of the map (index id as text to value),
	 * which the file service converts to the indexes' types.
	 */
	public static void UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId)
	{
		WfDocument document = FinderFactory.getDocumentFinder().getDocument(Long.valueOf(sDocumentId), Long.valueOf(sDocClassId));
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		hmIndecies.forEach((indexId, value) -> indexes.put(Long.valueOf(indexId), value));
		ServiceFactory.getFileService().changeFileIndexes(document.getFile().getId(), indexes);
	}
}
