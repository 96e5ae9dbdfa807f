/*
 * Stores and queries replacement definitions through ReplacementRepository, which setDao places in
 * the inherited dao field. getReplacement finds the definition matching a process, variable and
 * type. findByProcessDefId returns all definitions of one process. toDto turns an entity into a
 * display DTO with a translated type label and, when the XPDL package is found, translated process
 * and variable names, falling back to the raw ids otherwise.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dao.ReplacementRepository;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serwis implementujący metody dla {@link ReplacementService}
 *
 */
@Service("replacementService")
@Transactional
@Provides(ReplacementService.class)
public class ReplacementServiceImpl extends EditableServiceImpl<Replacement, Long, ReplacementRepository>
		implements ReplacementService {

	private static final Logger log = LoggerFactory.getLogger(ReplacementServiceImpl.class);

	/**
	 * Shared package manager instance that toDto uses to find the XPDL package owning a process
	 * definition.
	 */
	private XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

	/**
	 * Fills the dao field inherited from EditableServiceImpl. Every query in this class goes
	 * through it, so it must be set before any call.
	 */
	@Autowired
	public void setDao(ReplacementRepository dao) {
		this.dao = dao;
	}

	@Override
	public Replacement getReplacement(String processDefId, String variableId, UserInfoType userInfoType) {
		// The three restrictions are combined with AND, so a definition matches only when process,
		// variable and type are all equal.
		DetachedCriteria criteria = DetachedCriteria.forClass(Replacement.class);
		criteria.add(Restrictions.eq("processDefId", processDefId));
		criteria.add(Restrictions.eq("variableId", variableId));
		criteria.add(Restrictions.eq("type", userInfoType));
		return dao.findOne(criteria);
	}

	@Override
	public ReplacementDto toDto(Replacement replacement) {
		I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
		ReplacementDto dto = ReplacementDto.from(replacement);
		// The type label comes from a message key built from the lowercased enum name, e.g. LOGIN
		// gives changeuser.replacement.type.login.
		dto.setType(MessageHelper.getMessage("changeuser.replacement.type." + replacement.getType().name().toLowerCase()));
		org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(replacement.getProcessDefId());
		// Process and variable names are translated from XPDL keys derived from the package id,
		// the process definition id and, for the variable, its data field id.
		if (pack != null) {
			com.talrarex.parser.wrapper.Process processTranslationKey = XpdlKey.forPackage(pack.getId())
					.forProcess(replacement.getProcessDefId());
			dto.setProcessName(xpdlTranslator.getString(processTranslationKey.getKey()));
			dto.setVariableName(xpdlTranslator.getString(processTranslationKey.forDataField(replacement.getVariableId()).getKey()));
		} else {
			// Without a package no translation key can be built, so the raw process and variable
			// ids are shown in place of names.
			log.error("Cannot find package for process {}", replacement.getProcessDefId());
			dto.setProcessName(replacement.getProcessDefId());
			dto.setVariableName(replacement.getVariableId());
		}
		return dto;
	}

	@Override
	public List<Replacement> findByProcessDefId(String processDefId) {
		// Offset 0 with Integer.MAX_VALUE as the limit fetches every definition stored for the
		// process.
		return dao.findByProperty("processDefId", processDefId, 0, Integer.MAX_VALUE, new String[0]);
	}
}
