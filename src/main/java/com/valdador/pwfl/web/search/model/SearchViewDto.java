/*
 * Mutable bean describing a search view's form model, access level and display flags. Lombok
 * supplies public accessors even though the fields are package-private.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.view.ViewAccessLevel;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "searchFormModelDto",
        "showVariables",
        "viewType",
        "showSearchResultOnResult",
        "acceptManyTasks",
        "acceptFromAllPages",
        "showFormOnResult",
        "showOnlyLatestActivityDetails",
        "enableDocumentZipExport"
})))
public class SearchViewDto {
    SearchFormModelDto searchFormModelDto;
    boolean showVariables;
    ViewAccessLevel viewType;
    boolean showSearchResultOnResult;
    boolean acceptManyTasks;
    boolean acceptFromAllPages;
    boolean showFormOnResult;
    boolean showOnlyLatestActivityDetails;
    boolean enableDocumentZipExport;
}
