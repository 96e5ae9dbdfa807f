/*
 * Gathers everything needed to convert Elastic search results into one pre-filled builder. It
 * turns the form into an Elastic search model to get per-field sort directions, and collects the
 * ids of array-valued variables. It loads the user's groups and resource rights, and each group's
 * rights, over one JDBC connection. It then looks up variable types and copies all of this, with
 * the caller's arguments, into the builder.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypes;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypesProvider;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ElasticResultConverterParametersProviderImpl implements ElasticResultConverterParametersProvider {

  @Autowired
  private ElasticValueSearchModelConverter elasticValueSearchModelConverter;
  @Autowired
  private ShaKey processKey;
  @Autowired
  private AdvanceProcessSearchVariablesTypesProvider advanceProcessSearchVariablesTypesProvider;

  @Override
  public ElasticResultConverterParameters.ElasticResultConverterParametersBuilder getParameters(SearchFormModelDto searchFormModelDto, String sortColumnName, String sortDirection, List<AdvanceVariableForm> alVariableList, boolean isExport,
      Long viewId, boolean acceptManyTasks, String searchId, String source, String userName) throws OmitWhenEmptyException {
    ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder = ElasticResultConverterParameters.builder();
    ElasticSearchModel elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, sortColumnName, sortDirection);
    // Sorts without a field id are dropped; two sorts on the same field id make toMap throw
    // IllegalStateException.
    Map<String, String> sorters = elasticSearchModel.getSorters()
        .stream().filter(s -> s.getFieldId() != null)
        .collect(Collectors.toMap(ElasticSearchSort::getFieldId, ElasticSearchSort::getSortDirection));
    // These collections are created empty here and filled inside the connection lambda below,
    // because the lambda can only mutate effectively final locals, not reassign them.
    Map<String, Right> userRights = new HashMap<>();
    List<Map<String, Right>> groupRights = new ArrayList<>();
    List<String> userGroups = new ArrayList<>();

    // Keeps the ids of form variables whose value reports isArray; these are the table variables.
    List<String> tableVariables = searchFormModelDto.getProcessVariablesSearchModel().getVariables().stream()
        .filter(v -> v.getValue().isArray())
        .map(VariableSearchModelDto::getId)
        .collect(Collectors.toList());
    // Groups must be loaded before the loop below, which reads each group's rights; groupRights
    // ends up in the same order as userGroups, one map per group.
    TransactionWrapper.get().doInJdbcConnection(((Connection conn) -> {
      userGroups.addAll(Authorization.GetGroups(conn, userName));
      // The false flag is passed for the user's own rights, while true is passed for group rights
      // in the loop.
      final Map<String, Right> resourceRights = Authorization.getResourceRights(conn, userName, false);
      userRights.putAll(resourceRights);
      for (String group : userGroups) {
        groupRights.add(Authorization.getResourceRights(conn, group, true));
      }
    }));
    final AdvanceProcessSearchVariablesTypes advanceProcessSearchVariablesTypes = advanceProcessSearchVariablesTypesProvider.getTypesForAdvanceSearchVariables(alVariableList);

    elasticResultConverterParametersBuilder
        .searchFormModelDto(searchFormModelDto)
        .alVariableList(alVariableList)
        .isExport(isExport)
        .viewId(viewId)
        .acceptManyTasks(acceptManyTasks)
        .searchId(searchId)
        .source(source)
        .userRights(userRights)
        .userGroupRights(groupRights)
        .hmSubTypeVariables(advanceProcessSearchVariablesTypes.getVariablesSubTypes())
        .hmTypeVariables(advanceProcessSearchVariablesTypes.getVariablesTypes())
        .processKey(processKey)
        .tableVariables(tableVariables)
        .displayedInOneRowTableVariables(tableVariables)
        .sorters(sorters)
        .hmExTypeVariables(advanceProcessSearchVariablesTypes.getExtendedTypeVariables())
        .userName(userName);
    // Returns the builder rather than a built object so the caller can add the search results
    // before calling build.
    return elasticResultConverterParametersBuilder;
  }
}
