package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

/**
 * The program's finders for code that Spring does not create: each one is the root context's
 * bean of its type.
 */
public class FinderFactory {

	public static UserFinder getUserFinder() {
		return SpringContext.getBean(UserFinder.class);
	}

	public static SQLFinder getSQLFinder() {
		return SpringContext.getBean(SQLFinder.class);
	}

	/**
	 * The published document finder, which picks the engine's transaction when one is open.
	 */
	public static DocumentFinder getDocumentFinder() {
		return (DocumentFinder) SpringContext.getBean("transactionAwareDocumentFinder");
	}

	public static FileFinder getFileFinder() {
		return SpringContext.getBean(FileFinder.class);
	}

	public static DocumentClassActionFinder getDocumentClassActionFinder() {
		return SpringContext.getBean(DocumentClassActionFinder.class);
	}

	public static DocumentClassIndexFinder getDocumentClassIndexFinder() {
		return SpringContext.getBean(DocumentClassIndexFinder.class);
	}

	public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
		return SpringContext.getBean(OrganizationalUnitFinder.class);
	}

	public static PositionFinder getPositionFinder() {
		return SpringContext.getBean(PositionFinder.class);
	}

	public static RoleFinder getRoleFinder() {
		return SpringContext.getBean(RoleFinder.class);
	}

	/**
	 * The published activity finder, which picks the engine's transaction when one is open.
	 */
	public static ActivityFinder getActivityFinder() {
		return (ActivityFinder) SpringContext.getBean("transactionAwareActivityFinder");
	}

	public static ProcessFinder getProcessFinder() {
		return SpringContext.getBean(ProcessFinder.class);
	}
}
