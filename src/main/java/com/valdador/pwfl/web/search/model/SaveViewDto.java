/*
 * Mutable bean holding the settings of a view being saved. Lombok generates getters, setters, a
 * no-arg constructor and an all-args constructor.
 */
package com.valdador.pwfl.web.search.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "name",
        "description",
        "showFormOnResult",
        "acceptManyTasks",
        "acceptFromAllPages",
        "showSearchResultOnResult",
        "divanteIcon",
        "divanteIconColor",
        "searchFormModel",
        "showOnlyLatestActivityDetails",
        "enableDocumentZipExport"
})))
@Getter
@Setter
@NoArgsConstructor
public class SaveViewDto {
    private String name;
    private String description;
    private boolean showFormOnResult;
    private boolean acceptManyTasks;
    private boolean acceptFromAllPages;
    private boolean showSearchResultOnResult;
    private String divanteIcon;
    private String divanteIconColor;
    private SearchFormModelDto searchFormModel;
    private boolean showOnlyLatestActivityDetails;
    private boolean enableDocumentZipExport;
}
