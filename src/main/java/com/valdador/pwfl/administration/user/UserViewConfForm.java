/*
 * Struts ActionForm that carries a user's view-configuration input as plain properties, with no
 * validation or conversion of its own. Struts fills it by calling the setters that match request
 * parameter names, and code handling the request reads the values back through the getters.
 */
package com.valdador.pwfl.administration.user;

import org.apache.struts.action.ActionForm;

public class UserViewConfForm extends ActionForm {

    /**
     * Kept as text; nothing here checks that it is a number, so any parsing and fallback fall to
     * whoever reads the form.
     */
    private String pageSize;
    private String language;
    private String viewDocument;
    private String defaultViewName;
    private String defaultView;
    private String notifs;
    private String blockChangeNotifs;
    private String emails;
    private String resourceName;
    /**
     * A String rather than a boolean, holding the raw submitted text; through getIsGroup and
     * setIsGroup the bean property itself is named isGroup.
     */
    private String isGroup;
    /**
     * The only boolean property; Struts bean population converts the submitted text, and the
     * getter's is prefix still exposes the property as globalChange.
     */
    private boolean globalChange;
    private String taskAvatar;
    private String viewAvatar;
    private String template;
    /**
     * Raw submitted text, not a flag; whatever reads it decides which values mean compact.
     */
    private String compactTemplate;

    public String getPageSize() {
        return pageSize;
    }

    public String getLanguage() {
        return language;
    }

    public String getViewDocument() {
        return viewDocument;
    }

    public String getDefaultViewName() {
        return defaultViewName;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public String getNotifs() {
        return notifs;
    }

    public String getBlockChangeNotifs() {
        return blockChangeNotifs;
    }

    public String getEmails() {
        return emails;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public boolean isGlobalChange() {
        return globalChange;
    }

    public String getTaskAvatar() {
        return taskAvatar;
    }

    public String getViewAvatar() {
        return viewAvatar;
    }

    public String getTemplate() {
        return template;
    }

    public String getCompactTemplate() {
        return compactTemplate;
    }

    public void setPageSize(final String pageSize) {
        this.pageSize = pageSize;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setViewDocument(final String viewDocument) {
        this.viewDocument = viewDocument;
    }

    public void setDefaultViewName(final String defaultViewName) {
        this.defaultViewName = defaultViewName;
    }

    public void setDefaultView(final String defaultView) {
        this.defaultView = defaultView;
    }

    public void setNotifs(final String notifs) {
        this.notifs = notifs;
    }

    public void setBlockChangeNotifs(final String blockChangeNotifs) {
        this.blockChangeNotifs = blockChangeNotifs;
    }

    public void setEmails(final String emails) {
        this.emails = emails;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public void setIsGroup(final String isGroup) {
        this.isGroup = isGroup;
    }

    public void setGlobalChange(final boolean globalChange) {
        this.globalChange = globalChange;
    }

    public void setTaskAvatar(final String taskAvatar) {
        this.taskAvatar = taskAvatar;
    }

    public void setViewAvatar(final String viewAvatar) {
        this.viewAvatar = viewAvatar;
    }

    public void setTemplate(final String template) {
        this.template = template;
    }

    public void setCompactTemplate(final String compactTemplate) {
        this.compactTemplate = compactTemplate;
    }
}
