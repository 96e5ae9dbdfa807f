package com.valdador.pwfl.view;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.Locale;

/**
 * The saved search views.
 */
public interface ViewService {

	/**
	 * The view, or null where there is none.
	 */
	ViewDto getView(Long viewId);

	/**
	 * The view under the id given as text; an id that is not a number fails with a NumberFormatException.
	 */
	ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException;

	List<ViewDto> getViews(ViewFetchType type);

	/**
	 * The views that the user owns.
	 */
	List<ViewDto> getMyViewsForUser(String userName);

	/**
	 * The views whose definition the user may change: the own ones.
	 */
	List<ViewDto> getAllEditableViewsForUser(String userName);

	/**
	 * The view's name or description in the current thread's language.
	 */
	String getViewTranslation(Long viewId, TranslatedFieldType type);

	/**
	 * The view's name or description in the language of the locale; the stored text where there
	 * is no translation, null where there is no such view.
	 */
	String getViewTranslation(Long viewId, TranslatedFieldType type, Locale locale);
}
