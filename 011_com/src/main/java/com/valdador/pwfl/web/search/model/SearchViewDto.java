/*
 * Carries one search view's settings: its nested search form model, its access level, and flags
 * for what the result page shows and which tasks it accepts.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.view.ViewAccessLevel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SearchViewDto {
    SearchFormModelDto searchFormModelDto;
    boolean showVariables;
    ViewAccessLevel viewType;
    boolean showSearchResultOnResult;
    boolean acceptManyTasks;
    boolean acceptFromAllPages;
    boolean showFormOnResult;
    boolean showOnlyLatestActivityDetails;
}
