/*
 * Answers GET requests about archive and workflow rights. Three endpoints check whether the
 * logged-in user holds a right on one document class, building the right path from the id and
 * treating any result other than -1 as granted. The partial endpoint reads a user's or group's
 * right hierarchy under document class, link and process roots in one Hibernate transaction. It
 * then turns the ids found in each right's level into localized names and returns one section per
 * root that has any rights.
 */
package com.valdador.pwfl.web.controller;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("rights")
public class RightsController {

	@Autowired
	DocumentClassService dcs;
	
    @Autowired
    LinkService ls;
    
	@Autowired
	ProcessService ps;
	
	@Autowired
	HibernateTransactionManager htm;
    
	private I18NCustom customi18n;
	
	class PartialRightDto {
		private String section;
		private List<String> details;
		public String getSection() {
			return section;
		}
		public List<String> getDetails() {
			return details;
		}
		public void setSection(String section) {
			this.section = section;
		}
		public void setDetails(List<String> details) {
			this.details = details;
		}
	}

	@ResponseBody
	@RequestMapping(
		value = "documentclass/{documentClassId}/release/archive",
		method = RequestMethod.GET
	)
	public Boolean hasDocumentClass(@PathVariable Long documentClassId) throws SQLException {
		try {
			String userName = SessionUtils.getLoggedUserName();
			// For id 12 the path checked is "System.Archive.DocClasses.12.release.archive"; the
			// result is a right level, and -1 means no right, so any other level, including 0,
			// yields true.
			int rights = Authorization.checkRight("System.Archive.DocClasses." + documentClassId + ".release.archive", userName, false, false);
			return rights != -1;
		}
		catch (Throwable ex){
			throw ex;
		}
	}
	
	@ResponseBody
	@RequestMapping(
		value = "documentclass/{documentClassId}/modify",
		method = RequestMethod.GET
	)
	public Boolean hasDocumentClassModifyRights(@PathVariable Long documentClassId) throws SQLException {
		try {
			String userName = SessionUtils.getLoggedUserName();
			// Same check as the release endpoint, with the path ending in ".modify" instead of
			// ".release.archive".
			int rights = Authorization.checkRight("System.Archive.DocClasses." + documentClassId + ".modify", userName, false, false);
			return rights != -1;
		}
		catch (Throwable ex){
			throw ex;
		}
	}
	
	@ResponseBody
	@RequestMapping(
		value = "documentclass/{documentClassId}/delete",
		method = RequestMethod.GET
	)
	public Boolean hasDocumentClassDeleteRights(@PathVariable Long documentClassId) throws SQLException {
		try {
			String userName = SessionUtils.getLoggedUserName();
			int rights = Authorization.checkRight("System.Archive.DocClasses." + documentClassId + ".delete", userName, false, false);
			return rights != -1;
		}
		catch (Throwable ex){
			throw ex;
		}
	}

	@ResponseBody
	@RequestMapping(
		method = RequestMethod.GET,
		value = "partial"
	)
	public List<PartialRightDto> checkPartialRights(@RequestParam String resourceName,
			@RequestParam Boolean isGroup) {
        customi18n = new I18NCustom(LocaleContextHolder.getLocale());
        // The callback calls getCurrentSession, which needs the session this template binds to the
        // thread while its transaction runs; the name helpers also run inside it, so service
        // lookups share that transaction.
        TransactionTemplate tt = new TransactionTemplate(htm);
        return tt.execute(status -> {
            Session session = htm.getSessionFactory().getCurrentSession();
            // Prefixes are lowercase and end with a dot, so only rights below each root come back,
            // not the root right itself.
            List<Right> dcRights = RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.archive.docclasses.");
            List<Right> linksRights = RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.archive.links.");
            // The four process prefixes are merged into one list, so one process with both create
            // and view rights appears twice here; getProcessesName removes those duplicates.
            List<Right> processesRights = new ArrayList<>();
            processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.workflow.processes.create."));
            processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.workflow.processes.view."));
            processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.workflow.processes.delete."));
            processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup, "system.workflow.processes.stats."));

            List<PartialRightDto> partialRights = new ArrayList<PartialRightDto>();
            // Sections with no rights are left out, so the result holds zero to three entries,
            // always in the order docclasses, links, processes.
            if (CollectionUtils.isNotEmpty(dcRights)) {
                PartialRightDto partialRight = new PartialRightDto();
                partialRight.setSection("docclasses");
                partialRight.setDetails(getDocumentClassesName(dcRights));
                partialRights.add(partialRight);
            }
            if (CollectionUtils.isNotEmpty(linksRights)) {
                PartialRightDto partialRight = new PartialRightDto();
                partialRight.setSection("links");
                partialRight.setDetails(getLinksName(linksRights));
                partialRights.add(partialRight);
            }
            if (CollectionUtils.isNotEmpty(processesRights)) {
                PartialRightDto partialRight = new PartialRightDto();
                partialRight.setSection("processes");
                partialRight.setDetails(getProcessesName(processesRights));
                partialRights.add(partialRight);
            }
            return partialRights;
        });
	}
	
	/**
	 * Only levels with exactly four dot-separated parts name a single class, e.g.
	 * "system.archive.docclasses.7" splits into four and parts[3] "7" is looked up as id 7.
	 * Shorter or longer levels are skipped, a non-numeric fourth part makes Long.valueOf throw,
	 * and ids with no class are dropped. Duplicate rights give duplicate names.
	 */
	private List<String> getDocumentClassesName(final List<Right> docClassesRights) {
		I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
		List<String> dcNames = new ArrayList<>();
		for (Right right : docClassesRights) {
			String level = right.getLevel();
			String [] parts = level.split("\\.");
			if (parts.length == 4) {
				DocumentClass dc = dcs.get(Long.valueOf(parts[3]));
				if (dc != null) {
		            dcNames.add(customi18n.getString(dc.getName()));
				}
			}
		}

		return dcNames;
	}
	
	/**
	 * Same parsing as getDocumentClassesName: "system.archive.links.3" gives link id 3, and its
	 * name is localized through I18NCustom.
	 */
	private List<String> getLinksName(final List<Right> linksRights) {
		I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
		List<String> linkNames = new ArrayList<>();
		for (Right right : linksRights) {
			String level = right.getLevel();
			String [] parts = level.split("\\.");
			if (parts.length == 4) {
				Link link = ls.get(Long.valueOf(parts[3]));
				if (link != null) {
		            linkNames.add(customi18n.getString(link.getName()));
				}
			}
		}

		return linkNames;
	}
	
	/**
	 * Process levels have five parts, e.g. "system.workflow.processes.view.P1" gives parts[4]
	 * "P1". Ids are kept as strings, and the map holds each process once however many rights point
	 * at it.
	 */
	private List<String> getProcessesName(final List<Right> linksRights) {
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		
		Map<String, String> processes = new HashMap<>();
		for (Right right : linksRights) {
			String level = right.getLevel();
			String[] parts = level.split("\\.");
			if (parts.length == 5) {
				String processDefId = parts[4];
				if (!processes.containsKey(processDefId)) {
					ProcessDefinition pd = ps.getProcessDefinition(processDefId);

					processes.put(
						processDefId,
						xpdl.getString(XpdlKey.forPackage(pd.getPackageId()).forProcess(processDefId).getKey())
					);
				}
			}
		}

		// HashMap values come back in no defined order.
		return new ArrayList<>(processes.values());
	}
	
}
