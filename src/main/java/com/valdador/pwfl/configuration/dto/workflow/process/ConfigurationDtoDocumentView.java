/*
 * Carries one document view's settings: name, document class, user, task definition, a regex,
 * where it shows, how many documents, and whether they are sorted in descending order.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A view of the documents of a process or user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentView extends ConfigurationDtoConfigObject {

    private String documentViewName;
    private String docClass;
    private String userId;
    private String taskDefId;
    private String regex;
    private String showOn;
    private Integer amount;
    private boolean descending;
}
