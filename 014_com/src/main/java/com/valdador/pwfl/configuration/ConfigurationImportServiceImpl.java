/*
 * Imports a selected configuration tree into the system and undoes user and group changes if the
 * import fails. importConfiguration first requires a default password where selected users lack
 * one, then calls the inherited cleanConfig and validates the tree. It snapshots the current users
 * and groups and runs every selected section inside one Hibernate transaction. Sections run in a
 * fixed order so later importers receive what earlier ones returned: groups, domains, positions
 * and org units with their relationships, then devices, directories, document classes and links,
 * then users, processes and substitutions, views, and per-user settings. On any exception,
 * rollbackUsersAndGroups compares the snapshots with the users and groups the importers recorded,
 * restores or deletes them through UserService, and rethrows the exception.
 */
package com.valdador.pwfl.configuration;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportDevices;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportDirectories;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportDocumentClasses;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportLinks;
import com.valdador.pwfl.configuration.imports.structure.ConfigurationImportOrgUnits;
import com.valdador.pwfl.configuration.imports.structure.ConfigurationImportPositions;
import com.valdador.pwfl.configuration.imports.user.ConfigurationImportDomains;
import com.valdador.pwfl.configuration.imports.user.ConfigurationImportGroups;
import com.valdador.pwfl.configuration.imports.user.ConfigurationImportUsers;
import com.valdador.pwfl.configuration.imports.view.ConfigurationImportViews;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcess;
import com.valdador.pwfl.configuration.imports.workflow.substitution.ConfigurationImportSubstitutions;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.configuration.validators.imports.ConfigurationImportValidator;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationImportServiceImpl extends ConfigurationTransferServiceBase implements ConfigurationImportService {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportServiceImpl.class);

	@Autowired
	private ConfigurationImportGroups importGroups;

	@Autowired
	private ConfigurationImportDomains importDomains;

	@Autowired
	private ConfigurationImportPositions importPositions;

	@Autowired
	private ConfigurationImportOrgUnits importOrgUnits;

	@Autowired
	private ConfigurationImportUsers importUsers;

	@Autowired
	private ConfigurationImportDevices importDevices;

	@Autowired
	private ConfigurationImportDirectories importDirectories;

	@Autowired
	private ConfigurationImportDocumentClasses importDocClasses;

	@Autowired
	private ConfigurationImportLinks importLinks;

	@Autowired
	private ConfigurationImportProcess importProcesses;

	@Autowired
	private ConfigurationImportSubstitutions importSubstitutions;

	@Autowired
	private ConfigurationImportViews importViews;

	@Autowired
	private UserService userService;

	@Override
	public void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup,
			ConfigurationTransferAudit importAudit) {
		// The password check runs before cleaning and validation, so a missing default password
		// fails with InvalidParameterException even when the tree would also fail validation.
		validDefaultUserPassword(config, defaultUserPassword);
		cleanConfig(config);
		ConfigurationImportValidator validator = new ConfigurationImportValidator();
		validator.validate(config);
		// The snapshots are read outside the transaction and before any change, so rollback can
		// tell which users and groups existed before this import.
		if (validator.success()) {
			List<UserGroup> oldGroups = importGroups.getGroupsFromBase();
			List<User> oldUsers = importUsers.getUsersFromBase();
			// The group and user importers fill these lists inside the transaction; after a
			// failure they hold only the entries handled before the exception.
			List<UserGroup> importedGroups = new ArrayList<>();
			List<User> importedUsers = new ArrayList<>();
			try {
				importConfig(config, defaultUserPassword, defaultGroup, importedGroups, importedUsers, importAudit);
				
            } catch (Exception e) {
            	log.error("import structure error: ", e);
            	// Rollback compares the snapshots with whatever the imported lists hold so far,
            	// then the original exception is rethrown; the rethrow compiles because
            	// importConfig declares no checked exceptions.
            	rollbackUsersAndGroups(oldUsers, importedUsers, oldGroups, importedGroups);
            	throw e;
            }
		} else {
			// Validation errors are not logged here; they travel to the caller inside the
			// exception.
			throw new ConfigurationTransferValidationException(validator.getErrors());
		}
	}

	private void validDefaultUserPassword(ConfigurationDtoRoot config, String defaultUserPassword) {
		// A default password matters only when it is blank, the users section exists and is
		// selected, and its list is not empty.
		if (StringUtils.isBlank(defaultUserPassword) && (config.getUsers() != null) && config.getUsers().getMetadata().isSelected() && config.getUsers().getList().size() > 0) {
			// Example: two selected users, one with password "x" and one with a blank password,
			// and a blank default give true, so the call fails; unselected users are ignored.
			boolean defaultPasswordRequired = config.getUsers().getList().stream().anyMatch(u -> u.getMetadata().isSelected() && StringUtils.isBlank(u.getPassword()));
			if (defaultPasswordRequired) {
				throw new InvalidParameterException("Invalid defaultUserPassword parameter");
			}
		}
	}

	private void importConfig(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup,
			List<UserGroup> importedGroups, List<User> importedUsers, ConfigurationTransferAudit importAudit) {
		// A null or unselected root skips the whole import without error.
		if ((config != null) && config.getMetadata().isSelected()) {
			// Every section below shares one Hibernate transaction; the session argument is not
			// used by the lambda.
			TransactionWrapper.get().doInHibernateTransaction(
					(Session session) ->
					{		
					if (isForImport(config.getGroups())) {
						importGroups.importConfiguration(config.getGroups().getList(), importedGroups, importAudit);
					}

					if (isForImport(config.getDomains())) {
						importDomains.importConfiguration(config.getDomains().getList(), importAudit);
					}
					// Declared outside the structure block because users need it later; it stays
					// empty when structure or positions are not selected.
					List<Position> importedPositions = new ArrayList<>();
					if (isForImport(config.getStructure())) {
						if (isForImport(config.getStructure().getPositions())) {
							importedPositions =importPositions.importConfiguration(config.getStructure().getPositions().getList(),
									importAudit);
						}
						List<OrganizationalUnit> importedOrgUnits = new ArrayList<>();
						if (isForImport(config.getStructure().getOrgunits())) {
							importedOrgUnits = importOrgUnits.importConfiguration(config.getStructure().getOrgunits().getList(),
									 importAudit);
						}

						// import Relationship
						if (isForImport(config.getStructure().getPositions())) {
							// Relationships are linked only after both positions and org units
							// have been imported, so each side can refer to entities the other
							// just created.
							importPositions.importRelationships(config.getStructure().getPositions().getList(),
									importedPositions, importedOrgUnits);
						}
						if (isForImport(config.getStructure().getOrgunits())) {
							importOrgUnits.importRelationships(config.getStructure().getOrgunits().getList(),
									importedOrgUnits, importedPositions);
						}
					}

					// Declared outside the archive block because users, processes and settings
					// need them; they stay empty when their sections are not selected.
					List<DocumentClass> importedDocClasses = new ArrayList<>();
					List<Link> importedLinks = new ArrayList<>();
					if (isForImport(config.getArchive())) {
						List<Device> importedDevices = new ArrayList<>();
						if (isForImport(config.getArchive().getDevices())) {
							importedDevices = importDevices.importConfiguration(config.getArchive().getDevices().getList(),
									importAudit);
						}
						List<Directory> importedDirs = new ArrayList<>();
						if (isForImport(config.getArchive().getDirectories())) {
							// Directories receive the devices imported just before, and document
							// classes receive these directories; an unselected earlier section
							// passes an empty list on.
							importedDirs = importDirectories.importConfiguration(config.getArchive().getDirectories().getList(),
									importedDevices, importAudit);
						}
						if (isForImport(config.getArchive().getDocClasses())) {
							importedDocClasses = importDocClasses.importConfiguration(config.getArchive().getDocClasses().getList(),
									importedDirs, importAudit);
						}
						if (isForImport(config.getArchive().getLinks())) {
							importedLinks = importLinks.importConfiguration(config.getArchive().getLinks().getList(),  importAudit);
						}


					}

					if (isForImport(config.getUsers())) {
						// Users come after groups, positions and document classes so they can be
						// linked to them; the importer also appends to importedUsers, which
						// rollback and substitutions use.
						importUsers.importConfiguration(config.getUsers().getList(), defaultUserPassword, defaultGroup, importedPositions, importedUsers, importedDocClasses, importedGroups, importAudit);
					}

					if (isForImport(config.getWorkflow())) {
						if (isForImport(config.getWorkflow().getProcesses())) {
							importProcesses.importConfiguration(config.getWorkflow().getProcesses().getList(),
									importedDocClasses,importAudit);
						}

						if (isForImport(config.getWorkflow().getSubstitutions())) {
							// Substitutions get the whole section object rather than its list, and
							// must follow users because they receive importedUsers.
							importSubstitutions.importConfiguration(config.getWorkflow().getSubstitutions(),
									importedUsers, importAudit);
						}
					}
					List<UserSearchViewTable> importedViews = new ArrayList<>();
					if (isForImport(config.getViews())) {
						List<ConfigurationDtoView> allViews = new ArrayList<>();
						if (isForImport(config.getViews().getPrivateViews())) {
							allViews.addAll(config.getViews().getPrivateViews().getList());
						}
						if (isForImport(config.getViews().getPublicViews())) {
							allViews.addAll(config.getViews().getPublicViews().getList());
						}
						// Views receive every user and group read from the database at this point,
						// not only those imported by this run.
						importedViews = importViews.importConfiguration(allViews, importUsers.getUsersFromBase(), importGroups.getGroupsFromBase(), importAudit);
					}
					if (isForImport(config.getUsers())) {
						// Settings come last because they use document classes, links and views;
						// every user in the list is passed, whether or not that user is selected.
						for (ConfigurationDtoUser user : config.getUsers().getList()) {
							importUsers.importSettings(user, importedDocClasses, importedLinks, importedViews);
						}
					}
					});
		}
	}

	/**
	 * Undoes user and group changes: users that existed before get their old data and old group
	 * memberships back, new users are deactivated and deleted, groups that existed before are
	 * updated back, and new groups are deleted.
	 */
	private void rollbackUsersAndGroups(List<User> oldUsers, List<User> importedUsers, List<UserGroup> oldGroups,
			List<UserGroup> importedGroups) {
		List<String> oldGroupsNames = oldGroups.stream().map(UserGroup::getName).collect(Collectors.toList());
		
		// Positions are cleared on every imported user before any user is restored or deleted.
		importedUsers.forEach(u -> u.setPositions(null));
		for (User impUser : importedUsers) {
			// Users are matched to the snapshot by userName only.
			Optional<User> oldUser = oldUsers.stream().filter(u -> u.getUserName().equals(impUser.getUserName())).findFirst();
			if(oldUser.isPresent()) {
				List<String> importedUserGroups = impUser.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
				List<String> oldUserGroups = oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
				// Only memberships added by the import are removed: old groups {A,B} and imported
				// groups {A,B,C} leave {C} to remove.
				importedUserGroups.removeAll(oldUserGroups);
				userService.removeUserFromGroups(impUser.getUserName(), importedUserGroups);

				// The snapshot user is written back, then added again to all of its old groups.
				userService.updateUser(oldUser.get());
				try {
					userService.addUserToGroups(oldUser.get().getUserName(), 
							oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList()));
				} catch (UserNotFoundException | GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					// Checked lookup failures are wrapped as IllegalArgumentException, which stops
					// rollback of any remaining users and groups.
					throw new IllegalArgumentException(e);
				}
			} else {
				// A user not found in the snapshot was created by the import, so it is deactivated
				// and then deleted.
				userService.deactivateUser(impUser.getUserName());
				userService.deleteUser(impUser.getUserName());
			}

		}
		
		for (UserGroup impGroup : importedGroups) {
			if(oldGroupsNames.contains(impGroup.getName())) {
				try {
					// The lookup always finds a group because its name was found in oldGroupsNames
					// just above.
					userService.updateGroup(oldGroups.stream().filter(g -> g.getName().equals(impGroup.getName())).findFirst().get());
				} catch (GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					throw new IllegalArgumentException(e);
				}
			} else {
				try {
					userService.deleteGroup(impGroup.getName());
				} catch (GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					throw new IllegalArgumentException(e);
				}
			}
		}
		
	}

	/**
	 * A section is imported only when it is present and its metadata is marked selected.
	 */
	private boolean isForImport(ConfigurationDtoConfigObject object) {
		return (object != null) && object.getMetadata().isSelected();
	}

}
