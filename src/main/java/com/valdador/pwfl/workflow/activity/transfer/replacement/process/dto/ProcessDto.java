/*
 * Pairs a process definition id with its display name, translated once at construction for the
 * locale bound to the current thread. Equality and hashing cover both fields, so one process built
 * under two locales compares unequal.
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

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ProcessDto {

    private String processDefId;
    private String processName;

    public ProcessDto(ProcessType type) {
        this.processDefId = type.getProcessDefId();
        // The lookup key is built from the package id and then the process id, so the name depends
        // on both.
        I18Nxpdl translations = new I18Nxpdl(LocaleContextHolder.getLocale());
        this.processName = translations.getString(XpdlKey.forPackage(type.getPackageId()).forProcess(type.getProcessDefId()).getKey());
    }

}
