package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;
import com.valdador.pwfl.persistence.comments.CommentDAO;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The legacy access to the program's database: saved search views, their variables and shares,
 * and comments. The work is done by CoreTools and the DAOs on the root context's session.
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

	public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String sViewId)
	{
		return CoreTools.getAllAdvanceSearchVariableInView(sViewId);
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
}
