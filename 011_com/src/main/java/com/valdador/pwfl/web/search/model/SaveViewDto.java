/*
 * Mutable data holder for saving a search as a named view. Lombok generates its accessors and both
 * constructors, and the saved form state travels in the nested search form model alongside the
 * display flags.
 */
package com.valdador.pwfl.web.search.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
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
}
