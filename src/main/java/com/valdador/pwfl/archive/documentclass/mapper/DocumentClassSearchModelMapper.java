/*
 * Turns a document-class search model into the flat parameter map of a form-driven search: a
 * fixed-size array of VariableListForm lines for the index filters, plus keys for the archive
 * date, the owner and any additional filters. fromSearchModel assembles the result by calling the
 * public builder methods one after another. Each builder reads the nested value and extra models
 * directly, so they must be non-null. Column flags become "on" or an empty string.
 * getIndexFiltersAsMap resolves the same index filters by name into plain name-to-value pairs.
 */
package com.valdador.pwfl.archive.documentclass.mapper;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class DocumentClassSearchModelMapper {

    /**
     * Lists the indexes defined for a document class; filter names are matched against them to
     * find index ids.
     */
    DocumentClassIndexFinder documentClassIndexFinder;
    /**
     * Supplies the configured number of form lines.
     */
    SystemPropertiesBean systemPropertiesBean;


    public Map<String, Object> fromSearchModel(Long id, DocumentClassSearchModel documentClassSearchModel) {
        Map<String, Object> searchCriteria = new HashMap<>();
        searchCriteria.put("lines", getIndexFiltersCriteria(id, documentClassSearchModel.indexFilters()));

        DocumentSearchVariableSearchModel addToArchiveDate = documentClassSearchModel.addToArchiveDate();
        searchCriteria.putAll(getDateFilters(addToArchiveDate));

        DocumentSearchVariableSearchModel owner = documentClassSearchModel.owner();
        searchCriteria.putAll(getAuthorFilters(owner));

        // The full-text phrase and fragment display are always sent empty by this mapper.
        searchCriteria.put("searchPhrase", "");
        searchCriteria.put("showBestFragments", "");
        searchCriteria.putAll(getAdditionalFilters(documentClassSearchModel.additionalFilters()));

        return searchCriteria;
    }

    /**
     * Passes the archive-date range through unformatted as dateStart and dateFinish, and its
     * column flag as showDate.
     */
    public Map<String, Object> getDateFilters(DocumentSearchVariableSearchModel addToArchiveDate) {
        Map<String, Object> dateFilters = new HashMap<>();
        dateFilters.put("dateFinish", addToArchiveDate.value().getTo());
        dateFilters.put("dateStart", addToArchiveDate.value().getFrom());
        dateFilters.put("showDate", toStringBoolean(addToArchiveDate.value().getExtraValueSearchModel().isShowColumn()));
        return dateFilters;
    }

    public Map<String, Object> getAuthorFilters(DocumentSearchVariableSearchModel owner) {
        Map<String, Object> authorFilters = new HashMap<>();
        // Several owners are joined with semicolons, e.g. ["u1","u2"] gives "u1;u2".
        authorFilters.put("author", StringUtils.join(owner.value().getValues(), ";"));
        authorFilters.put("showAuthor", toStringBoolean(owner.value().getExtraValueSearchModel().isShowColumn()));
        return authorFilters;
    }

    public Map<String, Object> getAdditionalFilters(List<DocumentSearchVariableSearchModel> variableSearchModels) {
        Map<String, Object> searchCriteria = new HashMap<>();
        for (DocumentSearchVariableSearchModel additionalFilter : variableSearchModels) {
            String name = additionalFilter.id();
            // showAllVersions sends only its show flag, stored under its own name, and adds no
            // criteria or show key.
            if ("showAllVersions".equals(name)) {
                searchCriteria.put(name, toStringBoolean(additionalFilter.value().getExtraValueSearchModel().isShowColumn()));
                continue;
            }
            // A range filter sends <id>To and <id>From, with null bounds turned into empty
            // strings; e.g. id "amount" gives amountTo, amountFrom and then showAmount.
            if (additionalFilter.value().isRangeActive()) {
                searchCriteria.put(name + "To", StringUtils.defaultString(additionalFilter.value().getTo(), ""));
                searchCriteria.put(name + "From", StringUtils.defaultString(additionalFilter.value().getFrom(), ""));
            } else {
                // A non-blank single value takes precedence; otherwise the value list is joined
                // with semicolons.
                String value = StringUtils.isNotBlank(additionalFilter.value().getValue()) ? additionalFilter.value().getValue() : StringUtils.join(additionalFilter.value().getValues(), ";");
                searchCriteria.put(name, value);
            }

            searchCriteria.put("show" + StringUtils.capitalize(name), toStringBoolean(additionalFilter.value().getExtraValueSearchModel().isShowColumn()));
        }

        return searchCriteria;
    }

    public VariableListForm[] getIndexFiltersCriteria(Long id, List<DocumentSearchVariableSearchModel> indexFilters) {
        // Creates an array of the configured size with a fresh form in every slot, so unused lines
        // are empty forms, not nulls; e.g. size 20 with three filters fills slots 0 to 3 and
        // leaves 16 blank.
        VariableListForm[] lines = Arrays.stream(new VariableListForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()])
                .map(variable -> new VariableListForm())
                .toList()
                .toArray(new VariableListForm[0]);

        VariableListForm docclassId = new VariableListForm();
        docclassId.setVarName("DocClassId");
        docclassId.setVarValue(String.valueOf(id));
        docclassId.setVarType("String");
        // Slot 0 always holds the document class id and filters start at slot 1, so there must be
        // fewer filters than the configured size or the store at i + 1 throws
        // ArrayIndexOutOfBoundsException.
        lines[0] = docclassId;

        List<DocumentClassIndex> documentClassIndices = documentClassIndexFinder.findByDocumentClass(id);
        for (int i = 0; i < indexFilters.size(); i++) {
            DocumentSearchVariableSearchModel indexFilter = indexFilters.get(i);
            // Each filter name must match an index of this class, or get throws
            // NoSuchElementException; if several indexes share the name, the first one returned is
            // used.
            DocumentClassIndex documentClassIndex = documentClassIndices.stream()
                    .filter(filter -> filter.getName().equals(indexFilter.name()))
                    .findFirst()
                    .get();
            VariableListForm index = new VariableListForm();
            index.setSearchMode(indexFilter.value().isRangeActive() ? "range" : "single");
            // Both the variable name and the id carry the index's numeric id, not its display
            // name.
            index.setVarName(String.valueOf(documentClassIndex.getId()));
            index.setVarID(String.valueOf(documentClassIndex.getId()));
            // The type must be non-null because it is lowercased.
            index.setVarType(indexFilter.value().getType().toLowerCase());
            // Here the show flag is "on" or null, unlike the empty string that toStringBoolean
            // gives elsewhere.
            index.setVarShow(indexFilter.value().getExtraValueSearchModel().isShowColumn() ? "on" : null);
            index.setVarOperator(indexFilter.value().getOperation());
            if (indexFilter.value().isRangeActive()) {
                index.setVarValue(indexFilter.value().getFrom());
                index.setVarValue2(indexFilter.value().getTo());
            } else if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                index.setVarValue(indexFilter.value().getValue());
            } else {
                index.setVarValue(StringUtils.join(indexFilter.value().getValues(), ";"));
            }
            lines[i + 1] = index;
        }

        return lines;
    }

    /**
     * Uses the same name resolution as getIndexFiltersCriteria but keys the result by index name:
     * a range gives "from - to" (e.g. "1 - 5"), otherwise the single value or the semicolon-joined
     * list; a later filter with the same name overwrites an earlier one.
     */
    public Map<String, Object> getIndexFiltersAsMap(Long id, List<DocumentSearchVariableSearchModel> indexFilters) {
        Map<String, Object> auditParams = new HashMap<>();
        List<DocumentClassIndex> documentClassIndices = documentClassIndexFinder.findByDocumentClass(id);
        for (DocumentSearchVariableSearchModel indexFilter : indexFilters) {
            DocumentClassIndex documentClassIndex = documentClassIndices.stream()
                    .filter(filter -> filter.getName().equals(indexFilter.name()))
                    .findFirst()
                    .get();

            if (indexFilter.value().isRangeActive()) {
                auditParams.put(
                        documentClassIndex.getName(),
                        String.format("%s - %s", indexFilter.value().getFrom(), indexFilter.value().getTo())
                );
                continue;
            }
            if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                auditParams.put(documentClassIndex.getName(), indexFilter.value().getValue());
                continue;
            }
            auditParams.put(documentClassIndex.getName(), StringUtils.join(indexFilter.value().getValues(), ";"));
        }

        return auditParams;
    }

    /**
     * Encodes a flag as a checkbox value: true becomes "on" and false becomes an empty string.
     */
    private String toStringBoolean(boolean value) {
        return value ? "on" : "";
    }

}
