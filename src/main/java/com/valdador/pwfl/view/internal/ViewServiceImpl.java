/*
 * Loads saved search views from the Hibernate session or the CoreTools lookups and turns each into
 * a ViewDto through toDto, which also fills in the name translated for the thread's locale.
 * Translation takes the first stored translation of the requested field whose locale has the same
 * language, and falls back to the stored name or description. Listings come from an HQL query that
 * is filtered by access level unless all views are wanted.
 */
package com.valdador.pwfl.view.internal;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * The saved search views of the program's database, with their translated names.
 */
@Service
public class ViewServiceImpl implements ViewService {

	@Override
	public ViewDto getView(Long viewId) {
		// Session.get returns null for an unknown id and toDto passes that null on, so a missing
		// view gives null rather than an exception.
		return viewId == null ? null : toDto(HibernateUtil.getSession().get(UserSearchViewTable.class, viewId));
	}

	@Override
	public ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException {
		// Parsing rejects non-numeric text first, and "007" is passed on as "7".
		UserSearchViewTable view = CoreTools.getUserSearchView(String.valueOf(Long.parseLong(viewId)));
		if (view == null) {
			throw new ViewDoesNotExistException(Long.valueOf(viewId));
		}
		return toDto(view);
	}

	@Override
	public List<ViewDto> getViews(ViewFetchType type) {
		// For PUBLIC the query reads "from UserSearchViewTable where accessLevel = :level order by
		// viewName, id", and the id orders views that share a name.
		String hql = "from UserSearchViewTable" + (type == ViewFetchType.ALL ? "" : " where accessLevel = :level") + " order by viewName, id";
		org.hibernate.query.Query<UserSearchViewTable> query = HibernateUtil.getSession().createQuery(hql, UserSearchViewTable.class);
		if (type != ViewFetchType.ALL) {
			// The fetch type is mapped to ViewAccessLevel by its name, which matches for PRIVATE
			// and PUBLIC; ALL never reaches this line.
			query.setParameter("level", ViewAccessLevel.valueOf(type.name()));
		}
		return toDtos(query.list());
	}

	@Override
	public List<ViewDto> getMyViewsForUser(String userName) {
		return toDtos(CoreTools.getAllUserSearchViewsForUserWithType(userName, "own"));
	}

	@Override
	public List<ViewDto> getAllEditableViewsForUser(String userName) {
		return getMyViewsForUser(userName);
	}

	@Override
	public String getViewTranslation(Long viewId, TranslatedFieldType type) {
		return getViewTranslation(viewId, type, LocaleContextHolder.getLocale());
	}

	@Override
	public String getViewTranslation(Long viewId, TranslatedFieldType type, Locale locale) {
		UserSearchViewTable view = HibernateUtil.getSession().get(UserSearchViewTable.class, viewId);
		return view == null ? null : translate(view, type, locale);
	}

	private static String translate(UserSearchViewTable view, TranslatedFieldType type, Locale locale) {
		// Any type other than DESCRIPTION reads the view name.
		String stored = type == TranslatedFieldType.DESCRIPTION ? view.getViewDescr() : view.getViewName();
		if (view.getTranslations() == null) {
			return stored;
		}
		// Only the language is compared, so a request in de_AT matches a translation stored as
		// "de". With no match, the stored text is returned.
		return view.getTranslations().stream()
				.filter(translation -> translation.getTranslatedFieldType() == type
						&& locale.getLanguage().equals(new Locale(translation.getLocale()).getLanguage()))
				.map(UserSearchViewTranslation::getValue)
				.findFirst()
				.orElse(stored);
	}

	private static List<ViewDto> toDtos(List<UserSearchViewTable> views) {
		return views.stream().map(ViewServiceImpl::toDto).collect(Collectors.toList());
	}

	private static ViewDto toDto(UserSearchViewTable view) {
		if (view == null) {
			return null;
		}
		return ViewDto.builder()
				.id(view.getId())
				.name(view.getViewName())
				.translatedName(translate(view, TranslatedFieldType.NAME, LocaleContextHolder.getLocale()))
				.description(view.getViewDescr())
				.accessLevel(view.getAccessLevel() == null ? null : view.getAccessLevel().name())
				.source(view.getSource())
				.ownerUsername(view.getUserName())
				.iconName(view.getIconName() == null ? null : view.getIconName().getCode())
				.iconColor(view.getIconColor() == null ? null : view.getIconColor().getCode())
				.searchFormModel(view.getSearchFormModel())
				.showSearchResultOnResults("true".equalsIgnoreCase(view.getShowSearchResultOnResult()))
				.build();
	}
}
