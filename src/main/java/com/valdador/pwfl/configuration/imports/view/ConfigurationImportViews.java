/*
 * Imports saved search views from configuration DTOs through the current Hibernate session. The
 * existing views, view variables and view protections are loaded once from
 * ConfigurationExportViews, and each incoming view is matched against them by view name and owner
 * user name. An unmatched view is saved first so that its generated id can be attached to the
 * variable, protection and distinguish rows saved after it. It is then recorded in the audit as a
 * public or private view. The returned list holds the saved entity for each new view and the
 * database entity for each matched one; skipped views are absent.
 */
package com.valdador.pwfl.configuration.imports.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewProtectionConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableDistinguishConverter;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtectionsContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesDistinguishContainer;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportViews {

	@Autowired
    private ConfigurationExportViews exportViews;
	
	@Autowired
    private SessionFactory sessionFactory;
	
	@Transactional
	public List<UserSearchViewTable> importConfiguration(List<ConfigurationDtoView> viewsDto, List<User> usersInBase, List<UserGroup> groupsInBase, ConfigurationTransferAudit importAudit) {
		List<UserSearchViewTable> importedViews = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(viewsDto)) {
			// These lists are read once per call and compared in memory; this loop does not add
			// the views it saves to them.
			final List<UserSearchViewTable> viewsInBase = exportViews.getAllViews();
			final List<AdvanceSearchVariableTable> viewsVariablesInBase = exportViews.getAllViewsVariables();
			final List<UserSearchViewProtectionTable> viewProtectionsInBase = exportViews.getAllViewsProtections();
			
			for (ConfigurationDtoView viewDto: viewsDto) {
				UserSearchViewTable view = ConfigurationDtoViewConverter.convertToEntity(viewDto);
				Optional<UserSearchViewTable> viewInBase = Optional.empty();
				// check owner users exists in base
				final boolean ownerExistInBase = usersInBase.stream().anyMatch(u -> u.getUserName().equals(viewDto.getUserName()));
				// A private view with an unknown owner skips the lookup, reaches the else branch
				// and is dropped there; a public one is still looked up under its original owner
				// name. Example: public view "Open tasks" owned by "u1", with no user "u1" in the
				// database, is searched as the pair ("Open tasks", "u1").
				if (ownerExistInBase || ConfigurationDtoView.ACCESS_LEVEL_PUBLIC.equals(view.getAccessLevel())) {
					viewInBase = viewsInBase.stream().filter(v -> v.getViewName().equals(view.getViewName())
																	&& v.getUserName().equals(view.getUserName())).findAny();
				}
				if (viewInBase.isPresent()) { // If selected configuration already exists in database...
					viewDto.getMetadata().setCanBeOverride(false);
					if (viewDto.getMetadata().isCanBeOverride()) {
						viewInBase.get().setViewDescr(viewDto.getViewDescr());
						viewInBase.get().setAccessLevel(viewDto.getAccessLevel());
						viewInBase.get().setSource(viewDto.getSource());
						viewInBase.get().setValues(viewDto.getValues());
						viewInBase.get().setShowFormOnResult(viewDto.getShowFormOnResult());
						viewInBase.get().setShowSearchResultOnResult(viewDto.getShowSearchResultOnResult());
						viewInBase.get().setAcceptManyTasks(viewDto.getAcceptManyTasks());
						getCurrentSession().update(viewInBase.get());
						final Long viewId = viewInBase.get().getId();
						
						// Update view variables
						final List<AdvanceSearchVariableTable> thisViewVariablesInBase = viewsVariablesInBase.stream()
									.filter(v -> viewId.toString().equals(v.getViewid())).collect(Collectors.toList());
						
						this.mergeViewVariables(viewId, viewDto.getVariables(), thisViewVariablesInBase);
						
						// Update view protections
						final List<UserSearchViewProtectionTable> thisViewProtectionsInBase = viewProtectionsInBase.stream()
																		.filter(v -> viewId.equals(v.getViewId())).collect(Collectors.toList());
						
						if (viewDto.getProtections() != null && viewDto.getProtections().getMetadata().isSelected()) {
							this.mergeViewProtections(viewId, viewDto.getProtections().getList(), thisViewProtectionsInBase, usersInBase, groupsInBase);
						}
						
						// not audit update view
					}
					// A matched view is returned as the existing database entity, not as the
					// converted DTO.
					importedViews.add(viewInBase.get());
				} else {
					// Override ownerUser in imported view
					if (!ownerExistInBase){
						// Only unmatched views get here, so private views whose owner is unknown
						// are never imported.
						if (ConfigurationDtoView.ACCESS_LEVEL_PRIVATE.equals(view.getAccessLevel())) { // If private view has owner user which does not exist in base
							continue; // Do not import it
						} else {
							view.setViewName(view.getViewName());
							// A public view whose owner is missing is stored under the user name
							// "admin" instead.
							view.setUserName("admin");
						}
					}
					// The save must come first, because Hibernate assigns the identifier on save
					// and the three child imports below read it through view.getId().
					getCurrentSession().save(view);
					this.importViewVariables(view.getId(), viewDto.getVariables());
					this.importViewProtections(view.getId(), viewDto.getProtections(), usersInBase, groupsInBase);
					this.importViewVariablesDistinguish(view.getId(), viewDto.getVariableDistinguish());
					// The audit category follows the access level, so any level other than public,
					// not only private, is counted as VIEWS_PRIVATE.
					if (ConfigurationDtoView.ACCESS_LEVEL_PUBLIC.equals(view.getAccessLevel())) {
						importAudit.addElement(ConfigurationTransferAudit.ElementType.VIEWS_PUBLIC, view.getViewName());
					} else {
						importAudit.addElement(ConfigurationTransferAudit.ElementType.VIEWS_PRIVATE, view.getViewName());
					}
					importedViews.add(view);
				}
			}
		}
		return importedViews;
	}
	
	/**
	 * Does nothing unless the container exists and is selected; each variable becomes a new row
	 * whose view id is stored as a string, the form that lookups by viewid compare against.
	 */
	private void importViewVariables(Long viewId, ConfigurationDtoViewVariablesContainer variablesDto) {
		if (variablesDto != null && variablesDto.getMetadata().isSelected()) {
			for (ConfigurationDtoViewVariable varDto: variablesDto.getList()) {
				AdvanceSearchVariableTable viewVar = ConfigurationDtoViewVariableConverter.convertToEntity(varDto);
				viewVar.setViewid(viewId.toString());
				getCurrentSession().save(viewVar);
			}
		}
	}
	
	/**
	 * Matches variables by name within one view's rows. A match gets its value, second value, sort
	 * type, position, active and uppercase settings overwritten from the DTO; a name with no match
	 * is saved as a new row. Stored variables absent from the DTO are left in place.
	 */
	private void mergeViewVariables(Long viewId, ConfigurationDtoViewVariablesContainer variablesDto, List<AdvanceSearchVariableTable> viewVariablesInBase) {
		if (variablesDto != null && variablesDto.getMetadata().isSelected()) {
			for (ConfigurationDtoViewVariable viewVarDto: variablesDto.getList()) {
				AdvanceSearchVariableTable viewVar = ConfigurationDtoViewVariableConverter.convertToEntity(viewVarDto);

				Optional<AdvanceSearchVariableTable> viewVarInBase = viewVariablesInBase.stream()
																				.filter(v -> v.getName().equals(viewVar.getName()))
																				.findAny();
				if (viewVarInBase.isPresent()) {
					viewVarInBase.get().setValue(viewVarDto.getValue());
					viewVarInBase.get().setValue2(viewVarDto.getValue2());
					viewVarInBase.get().setSortType(viewVarDto.getSortType());
					viewVarInBase.get().setPosition(viewVarDto.getPosition());
					viewVarInBase.get().setActive(viewVarDto.getActive());
					viewVarInBase.get().setUppercase(viewVarDto.getUppercase());
					// A null search mode in the DTO keeps the stored one rather than clearing it.
					if (viewVarDto.getSearchMode() != null) {
						viewVarInBase.get().setSearchMode(SearchMode.getEnum(viewVarDto.getSearchMode()));
					}
					
					getCurrentSession().update(viewVarInBase.get());
				} else {
					viewVar.setViewid(viewId.toString());
					getCurrentSession().save(viewVar);
				}
			}
		}
	}
	
	/**
	 * Each protection goes through importViewProtection, so any protection whose share target is
	 * not found in the database is skipped without notice.
	 */
	private void importViewProtections(Long viewId, ConfigurationDtoViewProtectionsContainer protectionsDto, List<User> importedUsers, List<UserGroup> importedGroups) {
		if (protectionsDto != null && protectionsDto.getMetadata().isSelected()) {
			for (ConfigurationDtoViewProtection viewProtectionDto: protectionsDto.getList()) {
				importViewProtection(viewId, viewProtectionDto, importedUsers, importedGroups);
			}
		}
	}
	
	/**
	 * Adds only protections whose (isGroup, shareUserId) pair is not already stored for the view;
	 * stored protections are neither changed nor removed, even when they are absent from the DTO.
	 */
	private void mergeViewProtections(Long viewId, List<ConfigurationDtoViewProtection> protectionsDto, List<UserSearchViewProtectionTable> viewProtectionsInBase, List<User> importedUsers, List<UserGroup> importedGroups) {
		for (ConfigurationDtoViewProtection viewProtDto: protectionsDto) {
			if (viewProtectionsInBase.stream()
											.noneMatch(v -> v.getIsGroup().equals(viewProtDto.getIsGroup())
															&& v.getShareUserId().equals(viewProtDto.getShareUserId()))) {
				importViewProtection(viewId, viewProtDto, importedUsers, importedGroups);
			}
		}
	}
	
	private void importViewProtection(Long viewId, ConfigurationDtoViewProtection viewProtDto, List<User> usersInBase, List<UserGroup> groupsInBase) {
		// The protection is saved only when its share target exists among the supplied users or
		// groups.
		if (resourcesImported(viewProtDto, usersInBase, groupsInBase)) {
			UserSearchViewProtectionTable viewProt = ConfigurationDtoViewProtectionConverter.convertToEntity(viewProtDto);
			viewProt.setViewId(viewId);
			getCurrentSession().save(viewProt);
		}
	}
	
	private void importViewVariablesDistinguish(Long viewId, ConfigurationDtoViewVariablesDistinguishContainer variableDistinguishDto) {
		if (variableDistinguishDto != null && variableDistinguishDto.getMetadata().isSelected()) {
			for (ConfigurationDtoViewVariableDistinguish varDistDto: variableDistinguishDto.getList()) {
				VariableDistinguishTable viewVarDist = ConfigurationDtoViewVariableDistinguishConverter.convertToEntity(varDistDto);
				// Distinguish rows store the view id as a string, like view variables.
				viewVarDist.setViewId(viewId.toString());
				getCurrentSession().save(viewVarDist);
			}
		}
	}
	
	private boolean userImported(String groupName, List<User> usersInBase) {
		return usersInBase.stream().anyMatch(u -> u.getUserName().equals(groupName));
	}
	
	private boolean groupImported(String userName, List<UserGroup> groupsInBase) {
		return groupsInBase.stream().anyMatch(g -> g.getName().equals(userName));
	}
	
	private boolean resourcesImported(ConfigurationDtoViewProtection viewProt, List<User> usersInBase, List<UserGroup> groupsInBase) {
		// A protection whose group flag is exactly the string "true" passes when a group with that
		// name exists. Otherwise, including a group flag whose group is missing, it passes only if
		// a user with that name exists. Example: isGroup "true" and shareUserId "Sales", with no
		// group "Sales" but a user "Sales", returns true.
		if ("true".equals(viewProt.getIsGroup())) {
			if (groupImported(viewProt.getShareUserId(), groupsInBase)) {
				return true;
			}
		}
		return userImported(viewProt.getShareUserId(), usersInBase);
	}
	
	private Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}
}
