/*
 * Stores the document templates of a process definition, each with a name and a path, on the
 * generic editable service whose DAO is injected through the setter. Queries filter by process id,
 * with optional eager joins, paging and sorting. Adds and updates share one validation that
 * requires process id, name and path and rejects a second template in the same process with an
 * equal path or name.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("documentTemplateService")
@Provides(DocumentTemplateService.class)
public class DocumentTemplateServiceImpl extends EditableServiceImpl<DocumentTemplateTable, Long, DocumentTemplateDao> implements DocumentTemplateService {

    @Autowired
    public void setDao(DocumentTemplateDao dao) {
        this.dao = dao;
    }

    @Transactional
    public DocumentTemplateTable getByName(String name, String... joins) {
        return dao.getByField("templateName", name, joins);
    }

    @Transactional
    public DocumentTemplateTable getByNameAndProcess(String name, String processDefinitionId, String... joins) {
        DetachedCriteria criteria = DetachedCriteria.forClass(DocumentTemplateTable.class);
        criteria.add(Restrictions.eq("templateName", name));
        criteria.add(Restrictions.eq("processId", processDefinitionId));
        // Each named association is fetched in the same query instead of being loaded lazily.
        for (String join : joins) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        return dao.findOne(criteria);
    }

    @Transactional
    public List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
        dc.add(Restrictions.eq("processId", processDefId));
        return dao.findByCriteria(dc);
    }

    @Transactional
    public List<DocumentTemplateTable> getDocumentTemplatesForProcess(String processId, int start, int limit,
            String sortBy, SortDirection sortDirection) {
        // A null or empty sort property falls back to templateName; any direction other than ASC,
        // null included, sorts descending.
        sortBy = sortBy == null || sortBy.equals("") ? "templateName" : sortBy;
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
        dc.add(Restrictions.eq("processId", processId));

        Order order = sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy);
        dc.addOrder(order);

        return dao.findByCriteria(dc, start, limit);
    }

    @Transactional
    public long getDocumentTemplatesCountForProcess(String processId) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
        dc.add(Restrictions.eq("processId", processId));

        return dao.countByCriteria(dc);
    }

    @Transactional
    public Long addDocumentTemplate(DocumentTemplateTable documentTemplate) {
        validateDocumentTemplate(documentTemplate);
        return dao.save(documentTemplate);
    }

    @Transactional
    public void updateDocumentTemplate(DocumentTemplateTable documentTemplate) {

        // Only name and path are copied onto the stored template, so its process id cannot change
        // here; an unknown id fails the assertion with IllegalArgumentException.
        DocumentTemplateTable existingDocumentTemplate = get(documentTemplate.getId());
        Assert.notNull(existingDocumentTemplate, MessageHelper.getMessage("Szablon_nie_istnieje"));

        existingDocumentTemplate.setTemplateName(documentTemplate.getTemplateName());
        existingDocumentTemplate.setTemplatePath(documentTemplate.getTemplatePath());

        validateDocumentTemplate(existingDocumentTemplate);
        dao.update(existingDocumentTemplate);
    }

    private void validateDocumentTemplate(DocumentTemplateTable documentTemplateTable) {

        // Spring Assert throws IllegalArgumentException, the same type as the duplicate checks, so
        // every validation failure reaches callers as one exception type.
        Assert.hasText(documentTemplateTable.getProcessId(), "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(documentTemplateTable.getTemplateName(), MessageHelper.getMessage("Uzupelnij_nazwe_i_sciezke_szablonu"));
        Assert.hasText(documentTemplateTable.getTemplatePath(), MessageHelper.getMessage("Uzupelnij_nazwe_i_sciezke_szablonu"));

        // The template itself is excluded by id so an update may keep its own name and path; a new
        // template's null id equals no stored id, so every sibling is compared.
        List<DocumentTemplateTable> templates = getAllDocumentTemplatesForProcess(documentTemplateTable.getProcessId())
                .stream()
                .filter(template -> !template.getId().equals(documentTemplateTable.getId()))
                .collect(Collectors.toList());

        // Comparisons are exact and case-sensitive, and the path is checked first, so a sibling
        // matching both reports the path clash.
        for(DocumentTemplateTable template : templates) {
            if(template.getTemplatePath().equals(documentTemplateTable.getTemplatePath())) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Szablon_o_podanej_sciezce_już_istnieje"));
            } else if(template.getTemplateName().equals(documentTemplateTable.getTemplateName())) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Szablon_o_podanej_nazwie_już_istnieje"));
            }
        }
    }
}
