/*
 * Declares the operations for persisting saved search views: storing a view record, creating one
 * from form data with an access level and owner, and updating one by id.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.web.search.model.SaveViewDto;

public interface SearchViewService {

	Long save(UserSearchViewTable searchView);

	Long addSearchView(SaveViewDto saveViewDto, ViewAccessLevel accessLevel, User user);

	void updateSearchView(Long id, SaveViewDto saveViewDto);
}
