/*
 * Spring service for creating, changing, deleting and listing process documents on top of
 * EditableServiceImpl and XpdlDocumentLiteDao. Each public method runs in a transaction. Create,
 * update and delete catch every failure, log it and rethrow a bare XpdlDocumentLiteException.
 * Reads let get's not-found exception through unchanged. get is the shared lookup that turns a
 * missing row into a localized XpdlDocumentLiteNotFoundException, and update, delete and
 * getXpdlDocumentLite all build on it.
 */
package com.valdador.pwfl.xpdl.share.service.lite;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteDao;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteView;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteCreateDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteUpdateDto;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteException;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class XpdlDocumentLiteServiceImpl
    extends EditableServiceImpl<XpdlDocumentLite, Long, XpdlDocumentLiteDao>
    implements XpdlDocumentLiteService {

  @Autowired private MessageHelperBean messageHelperBean;

  /**
   * Setter injection fills the inherited dao field that every method here uses.
   */
  @Autowired
  public void setDao(XpdlDocumentLiteDao dao) {
    this.dao = dao;
  }

  @Override
  public Long createXpdlDocumentLite(XpdlDocumentLiteCreateDto createDto) {
    try {
      // No id is set; the sequence assigns it during save. A null process map JSON throws here and
      // is turned into XpdlDocumentLiteException below.
      XpdlDocumentLite entity =
          XpdlDocumentLite.builder()
              .userId(createDto.getUserId())
              .createdDate(createDto.getCreatedDate())
              .modifiedDate(createDto.getModifiedDate())
              .processMapJson(createDto.getProcessMapJson().getBytes())
              .processName(createDto.getProcessName())
              .build();
      return save(entity);
    } catch (Exception e) {
      log.error("Błąd podczas tworzenia dokumentu XPDL", e);
      throw new XpdlDocumentLiteException();
    }
  }

  @Override
  public void updateXpdlDocumentLite(Long id, XpdlDocumentLiteUpdateDto updateDto) {
    try {
      // A missing id raises not-found, but the catch below converts it, so callers of update
      // cannot tell a missing document from other failures. userId and createdDate are left as
      // stored.
      XpdlDocumentLite entity = get(id);
      entity.setModifiedDate(updateDto.getModifiedDate());
      entity.setProcessName(updateDto.getProcessName());
      entity.setProcessMapJson(updateDto.getProcessMapJson().getBytes());
      dao.update(entity);
    } catch (Exception e) {
      log.error("Błąd podczas aktualizacji dokumentu XPDL", e);
      throw new XpdlDocumentLiteException();
    }
  }

  @Override
  public void deleteXpdlDocumentLite(Long id) {
    try {
      // Same conversion applies: deleting an unknown id surfaces as XpdlDocumentLiteException, not
      // not-found.
      dao.delete(get(id));
    } catch (Exception e) {
      log.error("Błąd podczas usuwania dokumentu XPDL", e);
      throw new XpdlDocumentLiteException();
    }
  }

  @Override
  public CountedResult<XpdlDocumentLiteDto> getXpdlDocumentsLiteForUser(
      Integer start, Integer limit, String orderBy, SortDirection orderDirection, String userId) {
    // Paging and sort values pass to the DAO unchecked.
    CountedResult<XpdlDocumentLite> entities =
        dao.getXpdlDocumentLiteForUser(start, limit, orderBy, orderDirection, userId);
    List<XpdlDocumentLiteDto> xpdlDocuments =
        entities.getData().stream().map(XpdlDocumentLiteDto::from).toList();
    CountedResult<XpdlDocumentLiteDto> result = new CountedResult<>();
    result.setData(xpdlDocuments);
    // The total is copied from the DAO result, not counted from the mapped page, so it can exceed
    // the page size.
    result.setTotal(entities.getTotal());
    return result;
  }

  @Override
  public XpdlDocumentLiteDto getXpdlDocumentLite(Long id) {
    // Unlike update and delete, not-found escapes here unwrapped.
    return XpdlDocumentLiteDto.from(get(id));
  }

  @Override
  public List<XpdlDocumentLiteDto> getAllXpdlDocumentaLiteForUser(String userName) {
    return dao.getAllXpdlDocumentsLiteForUser(userName).stream()
        .map(XpdlDocumentLiteDto::from)
        .toList();
  }

  @Override
  public CountedResult<XpdlDocumentLiteView> getAllSharedXpdlDocumentsLite(
      Integer start, Integer limit) {
    // Returns DAO views as they are, with no user filter and no DTO mapping.
    return dao.getAllXpdlDocumentsLite(start, limit);
  }

  @Override
  public Long save(XpdlDocumentLite xpdlDocumentLite) {
    // The DAO returns the generated id.
    return dao.save(xpdlDocumentLite);
  }

  @Override
  public XpdlDocumentLite get(Long id) {
    // A null from dao.get becomes a not-found exception whose message is looked up by key, with
    // the id passed as the message argument.
    return Optional.ofNullable(dao.get(id))
        .orElseThrow(
            () ->
                new XpdlDocumentLiteNotFoundException(
                    messageHelperBean.getMessage(
                        "Nie_znaleziono_dokumentu_XPDL_o_podanym_id", new Object[] {id})));
  }
}
