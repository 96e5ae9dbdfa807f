package com.valdador.cuf.mail;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A mail built from a template file: its subject, the values of the template's variables and the
 * paths of the files that it carries.
 */
@Getter
@Setter
public class TemplateMailContent {
    private String subject;
    private String templatePath;
    private Map<String, String> variables;
    private List<String> attachments;
}
