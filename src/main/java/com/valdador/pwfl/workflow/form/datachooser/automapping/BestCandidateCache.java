/*
 * Memoises the candidate row chosen for a data chooser under given query criteria and optional
 * custom keys, so repeated rows with the same inputs skip the query. Lookups match by value,
 * because the Lombok Data annotation generates equals and hashCode over the chooser id, the
 * criteria and the custom keys. The criteria are normalised when a key is built, and the
 * two-argument overloads use empty custom keys. Entries live until invalidateAll.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

public class BestCandidateCache {

    private Map<BestCandidateKey, Map<String, String>> cache = new HashMap<>();

    public void invalidateAll() {
        cache.clear();
    }

    /**
     * Stores the candidate under empty custom keys. This matches the two-argument get.
     */
    public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> bestCandidate) {
        put(dataChooserId, criteria, new HashMap<>(), bestCandidate);
    }

    public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys, Map<String, String> bestCandidate) {
        cache.put(new BestCandidateKey(dataChooserId, criteria, customKeys), bestCandidate);
    }

    public Map<String, String> get(String dataChooserId, Map<String, String> criteria) {
        return get(dataChooserId, criteria, new HashMap<>());
    }

    public Map<String, String> get(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
        return cache.get(new BestCandidateKey(dataChooserId, criteria, customKeys));
    }

    @Data
    @ToString
    class BestCandidateKey {
        /**
         * The generated equals and hashCode also cover this field.
         */
        private String dataChooserId;

        private final Map<String, String> criteria;

        private final Map<String, String> customKeys;

        public BestCandidateKey(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
            this.dataChooserId = dataChooserId;
            // The custom keys are copied, so later changes to the caller's map do not alter a
            // stored key's hash or equality.
            this.customKeys = new HashMap<>(customKeys);
            this.criteria = resolveCriteria(criteria);
        }

        /**
         * Drops blank keys and rowIndexInTable, so rows that differ only by row index share one
         * entry. Example: {query: "ab", rowIndexInTable: "3"} and {query: "ab", rowIndexInTable:
         * "4"} produce equal keys.
         */
        private Map<String, String> resolveCriteria(Map<String, String> criteria) {
            return criteria.entrySet().stream()
                    .filter(entry -> StringUtils.isNotBlank(entry.getKey()) && !"rowIndexInTable".equals(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

    }

}
