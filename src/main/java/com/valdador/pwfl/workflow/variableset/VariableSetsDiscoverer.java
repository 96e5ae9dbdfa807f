package com.valdador.pwfl.workflow.variableset;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Discovers variable sets in a given process.
 */
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
public final class VariableSetsDiscoverer {

    /**
     * Same value as ExtAttr.ARRAY.
     */
    public static final String ARRAY_ATTR = "ARRAY";
    private static final String VARIABLE_SET_ATTR = "VARIABLE_SET";
    private static final String VARIABLE_SET_VIEW_ATTR = "VARIABLE_SET_VIEW";

    /**
     * The cache is static and shared by every instance. Its key includes the package internal
     * version, so a changed package gets a fresh entry. Entries are dropped after one day without
     * access.
     */
    private static final Cache<VariableSetsCacheKey, VariableSets> variableSetsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();

    private final WorkflowProcess process;

    /**
     * Discovers variable sets.
     *
     * @return discovered variable sets
     */
    @SneakyThrows
    public VariableSets discover() {
        // The loader runs once per key. @SneakyThrows lets the checked ExecutionException from get
        // pass through.
        return variableSetsCache.get(new VariableSetsCacheKey(this.process), () -> {
            Set<VariableSet> variableSets = new HashSet<>();
            // Activity-declared sets are built first so that array fields already in one of them
            // are not given a set of their own.
            discoverByVariableSets(variableSets);
            discoverByArrayAttribute(variableSets);
            return new VariableSets(process.getId(), variableSets);
        });
    }

    private void discoverByVariableSets(Set<VariableSet> variableSets) {
        // Develop information about variable sets from activities
        List<ExtendedAttribute> duplicatedVariableSets = getVariableSets();
        // Each attribute's variables join the first set sharing any id. For example, {a,b}
        // followed by {b,c} gives {a,b,c}, while a later {d} starts a new set. The search stops at
        // the first overlap, and an empty attribute adds an empty set.
        duplicatedVariableSets.forEach(variableSetAttributes -> {
            boolean addNewVariableSet = true;
            Set<String> variables = getVariables(variableSetAttributes);
            // Check if developed variable set contains at least one of the gathered variables (checkin it with discovered sets)
            for (VariableSet variableSet : variableSets) {
                if (variableSet.containsAny(variables)) {
                    // If so, simply add them
                    variableSet.addVariables(variables);
                    addNewVariableSet = false;
                    break;
                }
            }
            // Create a new variable set if none of current variable set contain gathered variables and add this set to result
            if (addNewVariableSet) {
                variableSets.add(new VariableSet(variables));
            }
        });
    }

    /**
     * Each array field not already in a set gets its own one-element set.
     */
    private void discoverByArrayAttribute(Set<VariableSet> variableSets) {
        DataFields dataFields = process.getDataFields();
        for (int i = 0; i < dataFields.size(); i++) {
            DataField dataField = (DataField) dataFields.get(i);
            if (isArrayField(dataField)) {
                boolean addNewVariableSet = true;
                for(VariableSet variableSet : variableSets) {
                    if (variableSet.contains(dataField.getId())) {
                        addNewVariableSet = false;
                        break;
                    }
                }
                if (addNewVariableSet) {
                    variableSets.add(new VariableSet(Sets.newHashSet(dataField.getId())));
                }
            }
        }
    }

    /**
     * Only the first ARRAY attribute with a non-null value decides the result. It must equal
     * "TRUE" exactly, case included.
     */
    private boolean isArrayField(DataField field) {
        List<ExtendedAttribute> attributes = field.getExtendedAttributes().getElementsForName(ARRAY_ATTR);
        if (attributes != null) {
            for (ExtendedAttribute attribute : attributes) {
                String value = attribute.getVValue();
                if (value != null) {
                    return value.equals("TRUE");
                }
            }
        }
        return false;
    }

    private List<ExtendedAttribute> getVariableSets() {
        List<ExtendedAttribute> attributes = new ArrayList<>();
        for (Activity activity : (List<Activity>) process.getActivities().toElements()) {
            attributes.addAll(getVariableSetsFromActivity(activity));
        }
        return attributes;
    }

    private List<ExtendedAttribute> getVariableSetsFromActivity(Activity activity) {
        List<ExtendedAttribute> attributes = new ArrayList<>();
        // VARIABLE_SET and VARIABLE_SET_VIEW attributes are treated alike.
        attributes.addAll(getVariableSetsOfType(activity, VARIABLE_SET_ATTR));
        attributes.addAll(getVariableSetsOfType(activity, VARIABLE_SET_VIEW_ATTR));
        return attributes;
    }

    private List<ExtendedAttribute> getVariableSetsOfType(Activity activity, String type) {
        List<ExtendedAttribute> attributes = activity.getExtendedAttributes().getElementsForName(type);
        // A null list is treated as no attributes.
        return attributes != null ? attributes : new ArrayList<>();
    }

    /**
     * Converts {@code variableSet} to a variable set ids.
     * From extended attribute value we get set of variable set ids. The problem
     * is, that when entering extended attribute values, user could enter bad ids
     * (not ids but names). In our world it does not matter, so we filter some
     * completely not right ids.
     *
     * @param variableSet variable set extendet attribute to get value from
     * @return variable ids
     */
    private Set<String> getVariables(ExtendedAttribute variableSet) {
        String value = variableSet.getVValue();
        if (value != null) {
            // The value holds one id per line, separated by LF or CRLF. Lines are not trimmed, and
            // anything that is not a data field id of this process is dropped. For example,
            // "a\r\nb\nName" gives {a,b} when "Name" is not a field id.
            List<String> variablesCandidates = Arrays.asList(value.split("\\r?\\n"));
            return variablesCandidates.stream()
                    .filter(candidate -> process.getDataField(candidate) != null)
                    .collect(Collectors.toSet());
        } else {
            return new HashSet<>();
        }
    }

    /**
     * All three fields take part in equality and so together form the cache identity.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    static class VariableSetsCacheKey {

        private String packageId;
        private String packageVersion;
        private String processDefId;

        public VariableSetsCacheKey(WorkflowProcess process) {
            // The process's parent's parent is cast to the Package.
            this((org.enhydra.shark.xpdl.elements.Package) process.getParent().getParent(), process.getId());
        }

        public VariableSetsCacheKey(org.enhydra.shark.xpdl.elements.Package pack, String processDefId) {
            this(pack.getId(), pack.getInternalVersion(), processDefId);
        }
    }
}
