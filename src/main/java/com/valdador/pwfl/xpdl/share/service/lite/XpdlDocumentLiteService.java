/*
 * Declares the document operations on top of the generic editable service: single lookups,
 * creation, change and removal by id, and listings either for one user or across all shared
 * documents.
 */
package com.valdador.pwfl.xpdl.share.service.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteView;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteCreateDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteUpdateDto;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.util.List;

public interface XpdlDocumentLiteService extends EditableService<XpdlDocumentLite, Long> {

    /**
     * Throws XpdlDocumentLiteNotFoundException where no document has the id.
     */
    XpdlDocumentLite get(Long id);

    /**
     * Returns the id of the document it creates.
     */
    Long createXpdlDocumentLite(XpdlDocumentLiteCreateDto createDto);

    void updateXpdlDocumentLite(Long id, XpdlDocumentLiteUpdateDto updateDto);

    void deleteXpdlDocumentLite(Long id);

    /**
     * Start and limit page the rows, and orderBy with orderDirection sets their order.
     */
    CountedResult<XpdlDocumentLiteDto> getXpdlDocumentsLiteForUser(Integer start, Integer limit, String orderBy, SortDirection orderDirection, String userId);

    XpdlDocumentLiteDto getXpdlDocumentLite(Long id);

    List<XpdlDocumentLiteDto> getAllXpdlDocumentaLiteForUser(String userName);

    /**
     * Unlike the per-user listings, this takes no user and no ordering and returns view rows
     * instead of dtos.
     */
    CountedResult<XpdlDocumentLiteView> getAllSharedXpdlDocumentsLite(Integer start, Integer limit);
}
