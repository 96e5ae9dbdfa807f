/*
 * Builds an export of the system configuration as one ConfigurationDtoRoot. getBaseConfiguration
 * loads the shared inputs once (rights, stored search views and document views) and hands them to
 * each section exporter, filling the users, groups, domains, structure, archive, workflow and
 * views sections. exportConfiguration takes a root, possibly edited, then cleans and validates it
 * before returning it. Both paths run cleanConfig from the base class before returning.
 */
package com.valdador.pwfl.configuration;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDocumentClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationExportLinks;
import com.valdador.pwfl.configuration.structure.ConfigurationExportOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationExportPositions;
import com.valdador.pwfl.configuration.user.ConfigurationExportDomains;
import com.valdador.pwfl.configuration.user.ConfigurationExportGroups;
import com.valdador.pwfl.configuration.user.ConfigurationExportUsers;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;
import com.valdador.pwfl.configuration.exports.workflow.process.ConfigurationExportProcess;
import com.valdador.pwfl.configuration.workflow.substitution.ConfigurationExportSubstitutions;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.configuration.validators.exports.ConfigurationExportValidator;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Each autowired exporter produces the list for one section of the root.
 */
@Service
public class ConfigurationExportServiceImpl extends ConfigurationTransferServiceBase implements ConfigurationExportService {

	@Autowired
	private ConfigurationExportGroups exportGroups;

	@Autowired
	private ConfigurationExportDomains exportDomains;

	@Autowired
	private ConfigurationExportPositions exportPositions;

	@Autowired
	private ConfigurationExportOrgUnits exportOrgUnits;

	@Autowired
	private ConfigurationExportUsers exportUsers;

	@Autowired
	private ConfigurationExportDevices exportDevices;

	@Autowired
	private ConfigurationExportDirectories exportDirectories;

	@Autowired
	private ConfigurationExportDocumentClasses exportDocClasses;

	@Autowired
	private ConfigurationExportLinks exportLinks;

	@Autowired
	private ConfigurationExportProcess exportProcesses;

	@Autowired
	private ConfigurationExportSubstitutions exportSubstitutions;

	@Autowired
	private ConfigurationExportViews exportViews;

	public ConfigurationDtoRoot getBaseConfiguration() {
		// Rights, views and document views are fetched once and passed to several exporters rather
		// than each exporter loading its own.
		List<Right> allRights = getAllRights();
		List<UserSearchViewTable> allViewsInBase = exportViews.getAllViews();
		List<DocumentViewsTable> allDocumentsViews = DocumentViewsMethods.getAllDocumentViews();
		ConfigurationDtoRoot config = new ConfigurationDtoRoot();

		// Document views with a blank process definition id go to the users export, and those with
		// one go to the process export below, so each document view lands in exactly one of the
		// two lists.
		List<DocumentViewsTable> docViewsForAllProcesses = allDocumentsViews.stream()
				.filter(dv -> StringUtils.isBlank(dv.getProc_def_id()))
				.collect(Collectors.toList());
		config.getUsers().setList(exportUsers.exportConfiguration(docViewsForAllProcesses, allViewsInBase, allRights));
		config.getGroups().setList(exportGroups.exportConfiguration(allRights));
		config.getDomains().setList(exportDomains.exportConfiguration());
		config.getStructure().getPositions().setList(exportPositions.exportConfiguration());
		config.getStructure().getOrgunits().setList(exportOrgUnits.exportConfiguration());
		config.getArchive().getDevices().setList(exportDevices.exportConfiguration());
		config.getArchive().getDirectories().setList(exportDirectories.exportConfiguration());
		config.getArchive().getDocClasses().setList(exportDocClasses.exportConfiguration(allRights));
		config.getArchive().getLinks().setList(exportLinks.exportConfiguration(allRights));

		List<DocumentViewsTable> docViewsAssignToProcesses = allDocumentsViews.stream()
				.filter(dv -> StringUtils.isNotBlank(dv.getProc_def_id()))
				.collect(Collectors.toList());
		config.getWorkflow().getProcesses().setList(exportProcesses.exportConfiguration(allRights, docViewsAssignToProcesses));
		config.getWorkflow().getSubstitutions().setList(exportSubstitutions.exportConfiguration());

		// Views are exported once and then split by access level into private and public lists; a
		// view with any other access level appears in neither.
		List<ConfigurationDtoView> allViews = exportViews.exportConfiguration(allViewsInBase);
		config.getViews().getPrivateViews().setList(allViews
				.stream()
				.filter(v -> v.getAccessLevel().equals(ConfigurationDtoView.ACCESS_LEVEL_PRIVATE))
				.collect(Collectors.toList()));
		config.getViews().getPublicViews().setList(allViews
				.stream()
				.filter(v -> v.getAccessLevel().equals(ConfigurationDtoView.ACCESS_LEVEL_PUBLIC))
				.collect(Collectors.toList()));

		// cleanConfig runs last so it sees every section filled above.
		cleanConfig(config);
		return config;
	}

	public ConfigurationDtoRoot exportConfiguration(ConfigurationDtoRoot config) {
		// Cleaning happens before validation, so the validator checks the cleaned root, and the
		// same object is returned on success.
		cleanConfig(config);

		//validation
		ConfigurationExportValidator validator = new ConfigurationExportValidator();
		validator.validate(config);
		if (validator.success()) {
			return config;
		} else {
			// On failure nothing is returned; the validator's errors travel in the exception.
			throw new ConfigurationTransferValidationException(validator.getErrors());
		}
	}

	private List<Right> getAllRights() {
		// Runs in a Hibernate transaction and returns only Right rows whose type equals the byte
		// 0.
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(Right.class);
			dc.add(Restrictions.eq("type", (byte) 0));
			return dc.getExecutableCriteria(session).list();
		});
	}
}
