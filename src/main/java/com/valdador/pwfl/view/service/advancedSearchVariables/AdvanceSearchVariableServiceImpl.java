/*
 * Manages search variables attached to a view (listing, lookup, creation, update and deletion),
 * persisting each through the injected AdvanceSearchVariableDao. Form values are copied onto an
 * AdvanceSearchVariableTable entity, which is saved directly or updated through the inherited
 * EditableServiceImpl members. Regular variables carry a search mode and filter flags, while extra
 * variables get an "extra-" name prefix and only the shared fields. A missing row on delete or
 * update raises ServiceException with a localized message.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AdvanceSearchVariableServiceImpl
    extends EditableServiceImpl<AdvanceSearchVariableTable, Long, AdvanceSearchVariableDao>
    implements AdvanceSearchVariableService {
  private static final Logger log = LoggerFactory.getLogger(AdvanceSearchVariableServiceImpl.class);

  @Autowired
  private MessageHelperBean messageHelper;

  /**
   * The dao field is declared in EditableServiceImpl and filled by this setter injection; the
   * methods here that use dao rely on Spring calling it first.
   */
  @Autowired
  public void setDao(AdvanceSearchVariableDao dao) {
    this.dao = dao;
  }

  @Override
  public List<AdvanceSearchVariableTable> getAll() {
    return this.dao.getAll(new String[0]);
  }

  @Override
  public List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long id) {
    // Rows whose isExtra() is true are dropped, so three rows with one extra among them yield two.
    return this.dao.getAdvanceSearchVariablesForView(id).stream().filter(variable -> !variable.isExtra()).collect(Collectors.toList());
  }

  @Override
  public String getProcessDefinitionIdForView(Long id) {
    return this.dao.getProcessDefinitionIdForView(id);
  }

  @Override
  public void deleteAdvanceSearchVariable(Long id) {
    // The row is looked up through the inherited get; a null result becomes a ServiceException and
    // nothing is deleted.
    AdvanceSearchVariableTable advanceSearchVariableTable = this.get(id);
    if (advanceSearchVariableTable == null) {
      throw new ServiceException(this.messageHelper.getMessage("Zmienna_widoku_nie_istnieje"));
    } else {
      this.dao.delete(advanceSearchVariableTable);
    }
  }

  @Override
  public Long addAdvanceSearchVariableForViewId(AdvanceVariableForm advanceVariableForm, Long viewId) {
    // viewId is stored as its decimal string (42 becomes "42"), and a null viewId throws
    // NullPointerException before anything is saved. The form's search mode is converted with
    // SearchMode.getEnum.
    AdvanceSearchVariableTable advanceSearchVariable = AdvanceSearchVariableTable.builder()
        .viewid(viewId.toString())
        .name(advanceVariableForm.getName())
        .value(advanceVariableForm.getValue())
        .value2(advanceVariableForm.getValue2())
        .sortType(advanceVariableForm.getSortType())
        .position(advanceVariableForm.getPosition())
        .active(advanceVariableForm.getActive())
        .uppercase(advanceVariableForm.getUpperCase())
        .searchMode(SearchMode.getEnum(advanceVariableForm.getSearchMode()))
        .showFilter(advanceVariableForm.getShowFilter())
        .disableFilter(advanceVariableForm.getDisableFilter())
        .build();
    // The caller receives the id returned by save, and the log line is written only after save
    // succeeds.
    Long id = this.dao.save(advanceSearchVariable);
    log.info("Added to DB: " + advanceSearchVariable.toString());
    return id;
  }

  @Override
  public Long addExtraSearchVariableForViewId(AdvanceVariableForm extraSearchVariable, Long viewId) {
    // The form name gets an "extra-" prefix ("status" is saved as "extra-status"), and search
    // mode, showFilter and disableFilter are left unset.
    AdvanceSearchVariableTable advanceSearchVariable = AdvanceSearchVariableTable.builder()
        .viewid(viewId.toString())
        .name("extra-" + extraSearchVariable.getName())
        .value(extraSearchVariable.getValue())
        .value2(extraSearchVariable.getValue2())
        .sortType(extraSearchVariable.getSortType())
        .position(extraSearchVariable.getPosition())
        .active(extraSearchVariable.getActive())
        .uppercase(extraSearchVariable.getUpperCase())
        .build();
    Long id = this.dao.save(advanceSearchVariable);
    log.info("Added to DB: " + advanceSearchVariable.toString());
    return id;
  }

  @Override
  public void updateAdvanceSearchVariable(Long id, AdvanceVariableForm searchVariable) {
    AdvanceSearchVariableTable advanceSearchVariable = this.dao.get(id);
    if (advanceSearchVariable == null) {
      throw new ServiceException(this.messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{id}));
    } else {
      // Name and viewid are left unchanged; only the value, sort, position, flag and search mode
      // fields are copied from the form before update.
      advanceSearchVariable.setValue(searchVariable.getValue());
      advanceSearchVariable.setValue2(searchVariable.getValue2());
      advanceSearchVariable.setSortType(searchVariable.getSortType());
      advanceSearchVariable.setPosition(searchVariable.getPosition());
      advanceSearchVariable.setActive(searchVariable.getActive());
      advanceSearchVariable.setShowFilter(searchVariable.getShowFilter());
      advanceSearchVariable.setDisableFilter(searchVariable.getDisableFilter());
      advanceSearchVariable.setUppercase(searchVariable.getUpperCase());
      advanceSearchVariable.setSearchMode(SearchMode.getEnum(searchVariable.getSearchMode()));
      this.update(advanceSearchVariable);
      // %d receives the Long id and %s the viewid string, and the entity itself is logged through
      // its toString.
      log.info(String.format("Changed in DB (variableId: %d, viewId: %s): %s", advanceSearchVariable.getId(), advanceSearchVariable.getViewid(), advanceSearchVariable));
    }
  }

  @Override
  public void updateExtraSearchVariable(Long id, AdvanceVariableForm extraSearchVariable) {
    AdvanceSearchVariableTable advanceSearchVariable = this.get(id);
    if (advanceSearchVariable == null) {
      throw new ServiceException(this.messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{id}));
    } else {
      // Only the fields an extra variable is created with are copied, so showFilter,
      // disableFilter, search mode and name keep their stored values.
      advanceSearchVariable.setValue(extraSearchVariable.getValue());
      advanceSearchVariable.setValue2(extraSearchVariable.getValue2());
      advanceSearchVariable.setSortType(extraSearchVariable.getSortType());
      advanceSearchVariable.setPosition(extraSearchVariable.getPosition());
      advanceSearchVariable.setActive(extraSearchVariable.getActive());
      advanceSearchVariable.setUppercase(extraSearchVariable.getUpperCase());
      this.update(advanceSearchVariable);
    }
  }

  @Override
  public Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId) {
    // The DAO's Optional is returned as is, without the isExtra filter that
    // getAdvanceSearchVariablesForView applies.
    return this.dao.findAdvanceSearchVariableForView(viewId, variableId);
  }
}
