/*
 * Data-access contract for lightweight XPDL document records: a sorted, paged listing for one
 * user, a paged listing of shared documents as views, and an unpaged list for one user.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.util.List;

public interface XpdlDocumentLiteDao extends EditableDao<XpdlDocumentLite, Long> {

	CountedResult<XpdlDocumentLite> getXpdlDocumentLiteForUser(Integer start, Integer limit, String orderBy, SortDirection orderDirection, String userId);

    CountedResult<XpdlDocumentLiteView> getAllXpdlDocumentsLite(Integer start, Integer limit);

    List<XpdlDocumentLite> getAllXpdlDocumentsLiteForUser(String username);

}
