/*
 * Immutable parameter holder: Lombok @Value makes each field private and final with a getter, and
 * @Builder provides the fluent builder that the provider below fills.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ElasticResultConverterParameters {
  SearchFormModelDto searchFormModelDto;
  /**
   * The provider leaves this unset, so it stays null unless the caller sets it on the returned
   * builder before building.
   */
  ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults;
  List<AdvanceVariableForm> alVariableList;
  boolean isExport;
  Long viewId;
  boolean acceptManyTasks;
  String searchId;
  String source;
  Map<String, Right> userRights;
  List<Map<String, Right>> userGroupRights;
  Map<String, String> hmSubTypeVariables;
  Map<String, String> hmTypeVariables;
  ShaKey processKey;
  List<String> tableVariables;
  List<String> displayedInOneRowTableVariables;
  Map<String, String> sorters;
  Map<String, String> hmExTypeVariables;
  String userName;

}
