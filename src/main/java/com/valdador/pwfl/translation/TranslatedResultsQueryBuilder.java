/*
 * Builds and runs an HQL query that returns entities of one class paired with their name, and
 * optionally their description, translated into one locale. When no translation row exists, the
 * entity's own field is used instead. Callers go through a step chain: withName starts it, the
 * returned step sets description, locale, restrictions and sorting, and execute may be called from
 * that step or from the final step after sortedBy. All settings live in the builder's fields.
 * execute assembles the query text from a pattern, appends WHERE and ORDER BY, binds the locale
 * and restriction parameters and applies optional paging.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.support.TranslatedResult;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.springframework.context.i18n.LocaleContextHolder;

public class TranslatedResultsQueryBuilder<T> {

    private final Class<T> entityClass;

    private String nameFieldName;
    private String descriptionFieldName;
    private String translatedNameFieldName;
    private String translatedDescriptionFieldName;
    private Map<String, Object> whereRestrictions = new HashMap<>();
    /**
     * Defaults to the current thread's locale at construction; forLocale may replace it.
     */
    private Locale locale = LocaleContextHolder.getLocale();
    private String sortBy;
    private boolean isDescending;

    /**
     * Looked up from the Spring context when the builder is created, so construction needs a
     * running context.
     */
    private final QueryExecutor queryExecutor = SpringContext.getBean(QueryExecutor.class);

    public TranslatedResultsQueryBuilder(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    private List<TranslatedResult<T>> execute() {
        return execute(null, null);
    }

    private List<TranslatedResult<T>> execute(Integer start, Integer limit) {
        Query query = queryExecutor.createQuery(buildHqlQuery());
        // Each select alias is set on a TranslatedResult bean by its name, so the aliases given to
        // withName and withDescription must match its properties.
        query.setResultTransformer(Transformers.aliasToBean(TranslatedResult.class));

        query = setQueryParams(query);
        query = limitQueryResults(query, start, limit);

        return (List<TranslatedResult<T>>) query.list();
    }

    private String buildHqlQuery() {
        StringBuilder queryBuilder = new StringBuilder();

        // Both description names must be non-blank to select the two-join pattern; otherwise only
        // the name is translated.
        boolean isDescriptionQuery = StringUtils.isNotBlank(descriptionFieldName)
                && StringUtils.isNotBlank(translatedDescriptionFieldName);

        Map<String, String> queryParams = getQueryParams(isDescriptionQuery);

        // The ${...} placeholders are filled from queryParams, e.g. entityClassName becomes the
        // fully qualified class name.
        String coreQuery = isDescriptionQuery
                ? StrSubstitutor.replace(nameAndDescriptionQueryPattern, queryParams)
                : StrSubstitutor.replace(nameQueryPattern, queryParams);

        queryBuilder.append(coreQuery);

        queryBuilder = appendCustomRestrictions(queryBuilder);
        queryBuilder = appendOrderBy(queryBuilder);

        return queryBuilder.toString();
    }

    private Map<String, String> getQueryParams(boolean isDescriptionQuery) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("entityClassName", entityClass.getName());
        queryParams.put("nameFieldName", nameFieldName);
        queryParams.put("translatedNameFieldName", translatedNameFieldName);

        if (isDescriptionQuery) {
            queryParams.put("descriptionFieldName", descriptionFieldName);
            queryParams.put("translatedDescriptionFieldName", translatedDescriptionFieldName);
        }

        return queryParams;
    }

    private StringBuilder appendCustomRestrictions(StringBuilder queryBuilder) {
        if (whereRestrictions.isEmpty()) {
            return queryBuilder;
        }

        queryBuilder.append("WHERE ");

        StringBuilder whereClauseQueryBuilder = new StringBuilder();

        // Each field becomes one condition, joined with AND; dots are dropped for the parameter
        // name, e.g. status.code -> "(entityTable.status.code = :statuscode) ".
        for (String fieldName : whereRestrictions.keySet()) {
            String hqlParamName = fieldName.replace(".", "");
            if (whereClauseQueryBuilder.length() > 0) {
                whereClauseQueryBuilder.append("AND ");
            }

            whereClauseQueryBuilder.append(String.format("(entityTable.%s = :%s) ", fieldName, hqlParamName));
        }

        return queryBuilder.append(whereClauseQueryBuilder);
    }

    private StringBuilder appendOrderBy(StringBuilder queryBuilder) {
        if (StringUtils.isBlank(sortBy)) {
            return queryBuilder;
        }

        // sortBy is already resolved by getSortBy; the pattern and WHERE text end in a space, so
        // no separator is added here.
        queryBuilder.append(String.format("ORDER BY %s", sortBy));

        if (isDescending) {
            queryBuilder.append(" DESC");
        }

        return queryBuilder;
    }

    private Query setQueryParams(Query query) {
        // Binds the language only, e.g. pl_PL -> "pl", matched against the translations' locale
        // column.
        query.setString("locale", locale.getLanguage());

        for (Map.Entry<String, Object> whereRestriction : whereRestrictions.entrySet()) {
            // Parameter names are derived the same way as in appendCustomRestrictions, so each
            // bound name matches its placeholder regardless of map order.
            String hqlParamName = whereRestriction.getKey().replace(".", "");
            query.setParameter(hqlParamName, whereRestriction.getValue());
        }

        return query;
    }

    private Query limitQueryResults(Query query, Integer start, Integer limit) {
        // A null start or limit leaves the query unpaged on that side.
        if (start != null) {
            query.setFirstResult(start);
        }

        if (limit != null) {
            query.setMaxResults(limit);
        }

        return query;
    }

    /**
     * Turns a requested sort into ORDER BY text: blank or non-matching input yields "", which
     * appendOrderBy skips; a translated alias such as translatedName is used as is, and any other
     * path is prefixed, e.g. code -> entityTable.code.
     */
    private String getSortBy(String sortBy) {
        // only plain property paths may be placed in the ORDER BY clause
        if (StringUtils.isBlank(sortBy) || !sortBy.matches("[\\w.]+")) {
            return "";
        }

        if (sortBy.equals(translatedNameFieldName) || sortBy.equals(translatedDescriptionFieldName)) {
            return sortBy;
        }

        return String.format("entityTable.%s", sortBy);
    }

    // query patterns

    private final String nameQueryPattern = "SELECT " +
            "entityTable AS entity, " +
            "COALESCE(translations.value, entityTable.${nameFieldName}) AS ${translatedNameFieldName} " +
            "FROM ${entityClassName} entityTable " +
            "LEFT JOIN entityTable.translations AS translations " +
            "WITH translations.translatedFieldType = 'NAME' " +
            "AND translations.locale = :locale ";

    /**
     * Like the name pattern, but joins the translations collection a second time, filtered to
     * DESCRIPTION, so each row carries both translated fields; COALESCE falls back to the entity's
     * own field when no row exists for the locale.
     */
    private final String nameAndDescriptionQueryPattern = "SELECT " +
            "entityTable AS entity, " +
            "COALESCE(translations.value, entityTable.${nameFieldName}) AS ${translatedNameFieldName}, " +
            "COALESCE(translations2.value, entityTable.${descriptionFieldName}) AS ${translatedDescriptionFieldName} " +
            "FROM ${entityClassName} entityTable " +
            "LEFT JOIN entityTable.translations AS translations " +
            "WITH translations.translatedFieldType = 'NAME' " +
            "AND translations.locale = :locale " +
            "LEFT JOIN entityTable.translations AS translations2 " +
            "WITH translations2.translatedFieldType = 'DESCRIPTION' " +
            "AND translations2.locale = :locale ";

    public SetAdditionalFieldsAndRestrictionsStep withName(@NonNull String nameFieldName,
                                                           @NonNull String translatedNameFieldName) {
        this.nameFieldName = nameFieldName;
        this.translatedNameFieldName = translatedNameFieldName;
        return new SetAdditionalFieldsAndRestrictionsStep();
    }

    /**
     * Each call writes into the enclosing builder's fields, so this step and the builder share one
     * state.
     */
    public class SetAdditionalFieldsAndRestrictionsStep {
        public SetAdditionalFieldsAndRestrictionsStep withDescription(@NonNull String descriptionFieldName,
                                                                      @NonNull String translatedDescriptionFieldName) {
            TranslatedResultsQueryBuilder.this.descriptionFieldName = descriptionFieldName;
            TranslatedResultsQueryBuilder.this.translatedDescriptionFieldName = translatedDescriptionFieldName;
            return this;
        }

        /**
         * A null locale keeps the current one.
         */
        public SetAdditionalFieldsAndRestrictionsStep forLocale(Locale locale) {
            if (locale == null) return this;

            TranslatedResultsQueryBuilder.this.locale = locale;
            return this;
        }

        /**
         * Compares against the translated alias names, so withDescription must come before this
         * call for the description alias to be recognised; any direction other than DESC sorts
         * ascending.
         */
        public FinalStep sortedBy(String sortBy, SortDirection sortDirection) {
            TranslatedResultsQueryBuilder.this.sortBy = getSortBy(sortBy);
            TranslatedResultsQueryBuilder.this.isDescending = sortDirection != null &&
                    sortDirection.equals(SortDirection.DESC);
            return new FinalStep();
        }

        /**
         * Adding the same field twice keeps only the last value.
         */
        public SetAdditionalFieldsAndRestrictionsStep withCustomRestriction(String fieldName, Object value) {
            whereRestrictions.put(fieldName, value);
            return this;
        }

        public List<TranslatedResult<T>> execute() {
            return TranslatedResultsQueryBuilder.this.execute();
        }

        public List<TranslatedResult<T>> execute(Integer start, Integer limit) {
            return TranslatedResultsQueryBuilder.this.execute(start, limit);
        }
    }

    /**
     * Reached only through sortedBy, so nothing else can be set after sorting.
     */
    public class FinalStep {
        public List<TranslatedResult<T>> execute() {
            return TranslatedResultsQueryBuilder.this.execute();
        }

        public List<TranslatedResult<T>> execute(Integer start, Integer limit) {
            return TranslatedResultsQueryBuilder.this.execute(start, limit);
        }
    }
}
