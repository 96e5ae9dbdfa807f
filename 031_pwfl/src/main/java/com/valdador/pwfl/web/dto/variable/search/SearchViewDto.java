/*
 * Mutable holder pairing a SearchFormModelDto with a ViewType and four view flags for the search
 * screen. Lombok generates a no-argument constructor and an all-arguments constructor. The
 * accessors are written by hand.
 */
package com.valdador.pwfl.web.dto.variable.search;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes the six fields in declaration order. The fields are
 * package-private, so code in this package can also read them directly.
 */
@AllArgsConstructor
@NoArgsConstructor
public class SearchViewDto {
    SearchFormModelDto searchFormModelDto;
    boolean showVariables;
    ViewType viewType;
    boolean showSearchResultOnResult;
    boolean acceptManyTasks;
    boolean acceptFromAllPages;

    public SearchFormModelDto getSearchFormModelDto() {
        return this.searchFormModelDto;
    }

    public boolean isShowVariables() {
        return this.showVariables;
    }

    public ViewType getViewType() {
        return this.viewType;
    }

    public boolean isShowSearchResultOnResult() {
        return this.showSearchResultOnResult;
    }

    public boolean isAcceptManyTasks() {
        return this.acceptManyTasks;
    }

    public boolean isAcceptFromAllPages() {
        return this.acceptFromAllPages;
    }

    public void setSearchFormModelDto(SearchFormModelDto searchFormModelDto) {
        this.searchFormModelDto = searchFormModelDto;
    }

    public void setShowVariables(boolean showVariables) {
        this.showVariables = showVariables;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setShowSearchResultOnResult(boolean showSearchResultOnResult) {
        this.showSearchResultOnResult = showSearchResultOnResult;
    }

    public void setAcceptManyTasks(boolean acceptManyTasks) {
        this.acceptManyTasks = acceptManyTasks;
    }

    public void setAcceptFromAllPages(boolean acceptFromAllPages) {
        this.acceptFromAllPages = acceptFromAllPages;
    }
}
