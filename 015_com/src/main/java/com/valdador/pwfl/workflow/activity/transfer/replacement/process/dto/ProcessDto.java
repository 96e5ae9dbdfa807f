/*
 * Pairs a process definition id with its translated process name for display in a list.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.ProcessType;

import org.springframework.context.i18n.LocaleContextHolder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Simple DTO to show process name in list.
 *
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ProcessDto {

	private String processDefId;

	private String processName;

	public ProcessDto(ProcessType type) {
		this.processDefId = type.getProcessDefId();
		// The name is resolved with the locale bound to the current thread when the object is
		// built. The key is derived from the package id and the process definition id, so later
		// locale changes do not affect it.
		I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
		this.processName = translator
				.getString(XpdlKey.forPackage(type.getPackageId()).forProcess(type.getProcessDefId()).getKey());
	}
}
