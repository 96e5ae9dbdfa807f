/*
 * Creates and updates saved advanced-search views. Each call sanitizes and validates the name and
 * description, writes the view header row, then writes one search-variable row per named form
 * variable and one per named extra. Form variables and extras both come from
 * AdvanceVariableFormBuilder applied to the request's search form model, and extras are stored
 * under names carrying an "extra-" prefix. With the NEW_SEARCH_FORM feature on, the whole form
 * model is also kept as JSON on the view row. Updates apply only for the owner or a user whose
 * editable views include this one; afterwards they drop stored variables missing from the form and
 * clear the translation and dashboard caches.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.web.search.model.SaveViewDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class SearchViewServiceImpl extends EditableServiceImpl<UserSearchViewTable, Long, UserSearchViewTableDao>
		implements SearchViewService {

	private static final Logger log = LoggerFactory.getLogger(SearchViewServiceImpl.class);

	/**
	 * Stored as the source value of every view created here.
	 */
	private static final String ADVANCE_SEARCH_SOURCE = "advanceSearch";

	@Autowired
	private ViewService viewService;
	@Autowired
	private AdvanceVariableFormBuilder advanceVariableFormBuilder;
	@Autowired
	private AdvanceSearchVariableService advanceSearchVariableService;
	@Autowired
	private ConfigElementTranslationsCache configElementTranslationsCache;
	@Autowired
	private UserSystemDashboardCache userSystemDashboardCache;
	@Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private Experimental experimental;

	/**
	 * Setter injection fills the dao field inherited from EditableServiceImpl, which this class
	 * also calls directly.
	 */
	@Autowired
	public void setDao(UserSearchViewTableDao dao) {
		this.dao = dao;
	}

	/**
	 * Returns the generated view id. The name must be non-blank and not already in use, and the
	 * name check runs with a null id, so there is no view to exclude.
	 */
	@Override
	public Long addSearchView(SaveViewDto saveViewDto, ViewAccessLevel accessLevel, User user) {
		// Escaping runs before validation so the blank and duplicate-name checks see the value
		// that will actually be stored.
		saveViewDto.setName(escape(saveViewDto.getName()));
		saveViewDto.setDescription(escape(saveViewDto.getDescription()));
		validateView(saveViewDto, null);

		// Boolean options are stored in their String form, so true becomes "true", while
		// showOnlyLatestActivityDetails is passed on as a boolean.
		UserSearchViewTable.UserSearchViewTableBuilder userSearchViewTableBuilder = UserSearchViewTable.builder()
				.viewName(saveViewDto.getName().trim())
				.viewDescr(saveViewDto.getDescription() != null ? saveViewDto.getDescription().trim() : null)
				.source(ADVANCE_SEARCH_SOURCE)
				.userName(user.getUserName())
				.accessLevel(accessLevel)
				.values("")
				.showFormOnResult(String.valueOf(saveViewDto.isShowFormOnResult()))
				.acceptManyTasks(String.valueOf(saveViewDto.isAcceptManyTasks()))
				.acceptFromAllPages(String.valueOf(saveViewDto.isAcceptFromAllPages()))
				.showSearchResultOnResult(String.valueOf(saveViewDto.isShowSearchResultOnResult()))
				.iconName(DivanteIcon.fromCode(saveViewDto.getDivanteIcon()))
				.iconColor(DivanteColor.fromCode(saveViewDto.getDivanteIconColor()))
				.showOnlyLatestActivityDetails(saveViewDto.isShowOnlyLatestActivityDetails());

		// Only with this feature on is the request's full form model stored as JSON on the view
		// row.
		if (experimental.hasFeature(ExperimentalFeature.NEW_SEARCH_FORM)) {
            try {
                userSearchViewTableBuilder.searchFormModel(new ObjectMapper().writer().writeValueAsString(saveViewDto.getSearchFormModel()));
            } catch (Exception e) {
                log.error("An error occurred while processing search form model", e);
                // The error is logged and null is stored, which makes SearchFormModelProviderImpl
                // rebuild the form from the view's variable rows instead.
                userSearchViewTableBuilder.searchFormModel(null);
            }
        }

        UserSearchViewTable searchView = userSearchViewTableBuilder.build();
		// The header row is saved first because the variable rows below need the generated view
		// id.
		Long viewId = dao.save(searchView);

		// Null slots and variables with a blank name are skipped; each remaining one is added as a
		// new row for this view without looking for an existing one.
		AdvanceVariableForm[] searchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(saveViewDto.getSearchFormModel());
		Arrays.stream(searchVariables)
				.filter(Objects::nonNull)
				.filter(searchVariable -> StringUtils.isNotBlank(searchVariable.getName()))
				.forEach(searchVariable -> advanceSearchVariableService
						.addAdvanceSearchVariableForViewId(searchVariable, viewId));

		AdvanceVariableForm[] extraSearchVariables = advanceVariableFormBuilder
				.buildAdvanceVariableFormExtras(saveViewDto.getSearchFormModel().getExtrasSearchModel());
		Arrays.stream(extraSearchVariables)
				.filter(extraSearchVariable -> StringUtils.isNotBlank(extraSearchVariable.getName()))
				.forEach(extraSearchVariable -> {
					// Extras are keyed by "extra-" plus their name, e.g.
					// "process-search-documents-preview" is looked up as
					// "extra-process-search-documents-preview". A match is updated in place;
					// otherwise a new extra row is added.
					String extraSearchVariableName = "extra-" + extraSearchVariable.getName();
					AdvanceSearchVariableTable advanceSearchVariable = CoreTools
							.getAdvanceSearchVariableByNameAndViewId(extraSearchVariableName, String.valueOf(viewId));
					if (advanceSearchVariable != null) {
						advanceSearchVariableService.updateExtraSearchVariable(advanceSearchVariable.getId(),
								extraSearchVariable);
					} else {
						advanceSearchVariableService.addExtraSearchVariableForViewId(extraSearchVariable, viewId);
					}
				});

		return viewId;
	}

	/**
	 * Throws ServiceException when no view has the id. A caller without edit rights gets no error,
	 * only a log entry and an early return that leaves the header and variables unchanged.
	 */
	@Override
	public void updateSearchView(Long id, SaveViewDto saveViewDto) {
		UserSearchViewTable searchView = dao.get(id);
		if (searchView == null) {
			throw new ServiceException(messageHelper.getMessage("Widok_nie_istnieje", new Object[]{id}));
		}

		saveViewDto.setName(escape(saveViewDto.getName()));
		saveViewDto.setDescription(escape(saveViewDto.getDescription()));
		// The view's own id goes to the duplicate-name check, whereas on creation it is null.
		validateView(saveViewDto, searchView.getId());

		log.info(String.format("*** Nadpisywanie naglowka widoku o id: %d ***", searchView.getId()));
		// The acting user comes from UserContext rather than from a parameter. It is checked both
		// against the editable-view list and against the view's owner.
		String userName = UserContext.current().getUser().getUserName();
		boolean canEdit = viewService.getAllEditableViewsForUser(userName)
				.stream()
				.anyMatch(view -> view.getId().equals(searchView.getId()));


		// Either check suffices: a match in the editable views or ownership by the current user.
		if (canEdit || searchView.getUserName().equals(userName)) {
			searchView.setViewName(saveViewDto.getName());
			searchView.setViewDescr(saveViewDto.getDescription() != null ? saveViewDto.getDescription().trim() : null);
			searchView.setShowFormOnResult(String.valueOf(saveViewDto.isShowFormOnResult()));
			searchView.setAcceptManyTasks(String.valueOf(saveViewDto.isAcceptManyTasks()));
			searchView.setAcceptFromAllPages(String.valueOf(saveViewDto.isAcceptFromAllPages()));
			searchView.setShowSearchResultOnResult(String.valueOf(saveViewDto.isShowSearchResultOnResult()));
			searchView.setIconName(DivanteIcon.fromCode(saveViewDto.getDivanteIcon()));
			searchView.setIconColor(DivanteColor.fromCode(saveViewDto.getDivanteIconColor()));
			searchView.setShowOnlyLatestActivityDetails(saveViewDto.isShowOnlyLatestActivityDetails());

            // With the feature off, the previously stored JSON model is left untouched.
            if (experimental.hasFeature(ExperimentalFeature.NEW_SEARCH_FORM)) {
                try {
                    searchView.setSearchFormModel(new ObjectMapper().writer().writeValueAsString(saveViewDto.getSearchFormModel()));
                } catch (Exception e) {
                    log.error("An error occurred while processing search form model", e);
                    searchView.setSearchFormModel(null);
                }
            }

			update(searchView);
			// Cached translations for this view are dropped so the renamed header is not served
			// from stale entries.
			configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW, searchView.getId());
			log.info("*** Nadpisano naglowek widoku ***");
		} else {
			log.info("*** NIE nadpisano nagłówku widoku - widok należy do innego użytkownika ***");
			return;
		}

		// Regular variables are upserted by name: an existing row for this view is updated,
		// otherwise a new one is added.
		AdvanceVariableForm[] searchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(saveViewDto.getSearchFormModel());
		Arrays.stream(searchVariables)
				.filter(Objects::nonNull)
				.filter(searchVariable -> StringUtils.isNotBlank(searchVariable.getName()))
				.forEach(searchVariable -> {
					AdvanceSearchVariableTable advanceSearchVariable = CoreTools
							.getAdvanceSearchVariableByNameAndViewId(searchVariable.getName(),
									String.valueOf(searchView.getId()));
					if (advanceSearchVariable != null) {
						advanceSearchVariableService.updateAdvanceSearchVariable(advanceSearchVariable.getId(),
								searchVariable);
					} else {
						advanceSearchVariableService.addAdvanceSearchVariableForViewId(searchVariable, searchView.getId());
					}
				});


		// Runs after the upsert and removes stored variables whose name no longer appears among
		// the form variables.
		cleanupViewVariables(id, searchVariables);

		AdvanceVariableForm[] extraSearchVariables = advanceVariableFormBuilder
                .buildAdvanceVariableFormExtras(saveViewDto.getSearchFormModel().getExtrasSearchModel());
        Arrays.stream(extraSearchVariables)
                .filter(extraSearchVariable -> StringUtils.isNotBlank(extraSearchVariable.getName()))
                .forEach(extraSearchVariable -> {
                    String extraSearchVariableName = "extra-" + extraSearchVariable.getName();
                    AdvanceSearchVariableTable advanceSearchVariable = CoreTools
                            .getAdvanceSearchVariableByNameAndViewId(extraSearchVariableName, String.valueOf(searchView.getId()));
                    if (advanceSearchVariable != null) {
                        advanceSearchVariableService.updateExtraSearchVariable(advanceSearchVariable.getId(),
                                extraSearchVariable);
                    } else {
                        advanceSearchVariableService.addExtraSearchVariableForViewId(extraSearchVariable, searchView.getId());
                    }
                });
        // Clears all cached dashboard entries, not only those tied to this view.
        userSystemDashboardCache.invalidateAll();
    }

	/**
	 * Deletes each stored variable of the view whose name matches no non-null form variable. For
	 * example, stored names A, B and C with form names A and C delete only B. Names are compared
	 * exactly, case included.
	 */
	private void cleanupViewVariables(Long id, AdvanceVariableForm[] searchVariables) {
		advanceSearchVariableService.getAdvanceSearchVariablesForView(id)
                .stream()
                .filter(variable -> Arrays.stream(searchVariables)
                        .filter(Objects::nonNull)
                        .noneMatch(searchVariable -> searchVariable.getName().equals(variable.getName())))
                .forEach(variable -> advanceSearchVariableService.deleteAdvanceSearchVariable(variable.getId()));
	}

	/**
	 * Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only name. A
	 * name the dao reports as already used, given this id, raises ServiceException.
	 */
	private void validateView(SaveViewDto saveViewDto, Long id) {
		Assert.hasText(saveViewDto.getName(), messageHelper.getMessage("Nazwa_widoku_nie_moze_byc_pusta"));

		if (dao.existsUserSearchViewWithSameName(saveViewDto.getName(), id)) {
			throw new ServiceException(messageHelper.getMessage("widok_o_podanej_nazwie_juz_istnieje"));
		}
	}

    private String escape(String optionalValue) {
        // Cleaning and unescaping repeat until the value no longer changes, so entity-encoded
        // markup cannot come back live, while plain text such as "A & B" is still stored unescaped.
        String value = optionalValue != null ? optionalValue.trim() : null;
        // previousValue starts as null, so the loop runs at least once for any non-null input.
        String previousValue = null;
        while (value != null && !value.equals(previousValue)) {
            previousValue = value;
            value = StringEscapeUtils.unescapeXml(Jsoup.clean(value, Safelist.basic()));
        }
        return value;
    }
}
