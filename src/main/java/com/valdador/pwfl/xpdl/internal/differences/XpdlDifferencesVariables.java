/*
 * Builds a change report for the variables of two versions of a workflow element, as one VARIABLE
 * element per variable under a given parent. A variable found in both lists, matched by id, gets
 * an element carrying its name, description, basic type and initial value changes, with the
 * results of the extended-attributes comparison attached as its children. An id found only in the
 * base list yields a DELETED entry and one found only in the new list yields an ADDED entry. Every
 * difference is tagged with the version string passed in.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
class XpdlDifferencesVariables {

    /**
     * Compares the extended attributes of variables present in both versions; its results become
     * the children of that variable's element.
     */
    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;

    /**
     * Builds the result in two passes: first every base variable in base order, then the added
     * variables in new-list order.
     */
    public List<XpdlElement> getVariablesDifferences(List<DataField> baseVariables, List<DataField> newVariables, XpdlElement parent, String version){
        // Collectors.toMap throws IllegalStateException if two new variables share an id, so ids
        // in the new list must be unique.
        Map<String, DataField> newVariablesById = newVariables.stream().collect(Collectors.toMap(XMLCollectionElement::getId, Function.identity()));
        // Only the base ids are needed here, to detect which new variables are additions in the
        // second pass.
        Set<String> baseVariableIds = baseVariables.stream().map(XMLCollectionElement::getId).collect(Collectors.toSet());

        List<XpdlElement> result = new ArrayList<>();
        for(DataField baseVariable : baseVariables){
            String id = baseVariable.getId();
            DataField updatedVariable = newVariablesById.get(id);
            if(Objects.nonNull(updatedVariable)){
                // A matched variable with no changes still produces an element, with an empty
                // difference list.
                List<XpdlElementDifference> diffs = getModifiedDifferences(baseVariable, updatedVariable, version);
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.VARIABLE, diffs, parent);
                // Passing the fresh element as the parent lets the extended-attribute differences
                // nest under this variable.
                xpdlElement.addChildren(xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(baseVariable.getExtendedAttributes().toElements(),
                                                                                                           updatedVariable.getExtendedAttributes().toElements(),
                                                                                                           xpdlElement,
                                                                                                           version));
                result.add(xpdlElement);
            }else{
                // A deleted variable records only its id as the old value, with no new value.
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.VARIABLE)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseVariable.getId())
                        .build();

                result.add(new XpdlElement(XpdlElementType.VARIABLE, List.of(diff), parent));
            }
        }

        // Example: base ids {a, b} and new ids {b, c} give MODIFIED-or-unchanged for b, DELETED
        // for a in the first pass, and ADDED for c here.
        for(DataField newVariable : newVariables){
            if(!baseVariableIds.contains(newVariable.getId())){
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.VARIABLE)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newVariable.getId())
                        .build();

                result.add(new XpdlElement(XpdlElementType.VARIABLE, List.of(diff), parent));
            }
        }

        return result;
    }

    /**
     * Checks four fields in a fixed order, so differences come out as name, description, type,
     * then value.
     */
    private List<XpdlElementDifference> getModifiedDifferences(DataField baseVariable, DataField updatedVariable, String version){
        List<XpdlElementDifference> diffs = new ArrayList<>();

        createDifferenceIfChanged(version, baseVariable.getName(), updatedVariable.getName(), XpdlElementDifferenceType.NAME).ifPresent(diffs::add);
        createDifferenceIfChanged(version, baseVariable.getDescription(), updatedVariable.getDescription(), XpdlElementDifferenceType.DESCRIPTION).ifPresent(diffs::add);
        // Only the basic type is compared; the chain of getters assumes both variables hold a
        // basic data type.
        createDifferenceIfChanged(version, baseVariable.getDataType().getDataTypes().getBasicType().getType(),
                                  updatedVariable.getDataType().getDataTypes().getBasicType().getType(),
                                  XpdlElementDifferenceType.TYPE).ifPresent(diffs::add);
        createDifferenceIfChanged(version, baseVariable.getInitialValue(), updatedVariable.getInitialValue(),
                                  XpdlElementDifferenceType.VALUE).ifPresent(diffs::add);

        return diffs;
    }

    /**
     * Objects.equals treats two nulls as equal, so a field missing in both versions produces no
     * difference.
     */
    private Optional<XpdlElementDifference> createDifferenceIfChanged(String version, Object oldValue, Object newValue, XpdlElementDifferenceType type){
        if(!Objects.equals(oldValue, newValue)){
            return Optional.of(XpdlElementDifference.builder()
                                       .version(version)
                                       .xpdlElementDifferenceType(type)
                                       .modificationType(XpdlModificationType.MODIFIED)
                                       .oldValue(Objects.toString(oldValue, null))
                                       .newValue(Objects.toString(newValue, null))
                                       .build());
        } else {
            return Optional.empty();
        }
    }
}
