/*
 * Looks up one search variable of a view and maps it to a DTO together with the view's process
 * definition id. If no such variable exists, it throws ServiceException with a message from
 * MessageHelperBean that includes the requested variableId.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
class AdvanceSearchVariableQueryServiceImpl implements AdvanceSearchVariableQueryService {

  private final AdvanceSearchVariableDao dao;
  private final AdvanceSearchVariableMapper advanceSearchVariableMapper;
  private final MessageHelperBean messageHelper;

  @Override
  public AdvanceSearchVariableDto findAdvanceSearchVariableForView(Long viewId, String variableId) {
    // The process definition id is queried first, so this query runs even when the variable turns
    // out to be missing.
    String processDefinitionIdForView = dao.getProcessDefinitionIdForView(viewId);
    return dao.findAdvanceSearchVariableForView(viewId, variableId)
        .map(variableTable -> advanceSearchVariableMapper.fromEntity(variableTable, processDefinitionIdForView))
        .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{variableId})));
  }
}
