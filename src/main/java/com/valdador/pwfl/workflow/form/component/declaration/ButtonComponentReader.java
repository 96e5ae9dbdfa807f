/*
 * Collects button declarations from an activity's extended attributes, given as name/value pairs
 * whose values are JSON arrays. Subclasses decide which attribute names hold plain buttons and
 * which hold template references. Each template reference is resolved against the templates
 * defined in the process attributes. Every component of the template is copied, given the
 * reference's action and merged with the matching overrides. The result keeps the attribute order,
 * with the merged template components in the position of their attribute.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Lists;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
abstract public class ButtonComponentReader {

    private final static TypeReference<List<ButtonComponentDeclaration>> COMPONENTS_REF =
            new TypeReference<List<ButtonComponentDeclaration>>() {
            };
    private final static TypeReference<List<ButtonComponentTemplateDeclaration>> COMPONENT_TEMPLATES_REF =
            new TypeReference<List<ButtonComponentTemplateDeclaration>>() {
            };
    /**
     * Uses custom deserializers for both declaration types, so button JSON is read by
     * ButtonComponentDeserializer instead of by bean mapping.
     */
    private final ObjectMapper objectMapper;

    public ButtonComponentReader() {
        this.objectMapper = new ObjectMapper();
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(ButtonComponentDeclaration.class, new ButtonComponentDeserializer());
        module.addDeserializer(ButtonComponentTemplateDeclaration.class, new ButtonComponentTemplateDeserializer());
        objectMapper.registerModule(module);
    }

    public abstract boolean isComponentAttribute(String name);

    public abstract boolean isComponentTemplateAttribute(String name);

    /**
     * Any failure is wrapped in InvalidComponentException, including JSON errors, a missing
     * template and an attribute pair with fewer than two entries.
     */
    protected List<ButtonComponentDeclaration> readComponentsFromExtendedAttributes(
            String[][] activityExtendedAttrs,
            String[][] processExtendedAttrs) throws InvalidComponentException {
        try {
            return readComponentDeclarations(activityExtendedAttrs, processExtendedAttrs);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid form validator declaration.", e);
        }
    }

    private List<ButtonComponentDeclaration> readComponentDeclarations(
            String[][] activityExtendedAttrs,
            String[][] processExtendedAttrs) throws IOException {
        final List<ButtonComponentDeclaration> declarations = Lists.newArrayList();
        for (String[] attr : activityExtendedAttrs) {
            String name = attr[0];
            String value = attr[1];
            // Pairs with a blank name or value are skipped.
            if (StringUtils.hasText(value) && StringUtils.hasText(name)) {
                // The component check runs first, so a name accepted by both predicates is read as
                // plain buttons.
                if (isComponentAttribute(name)) {
                    List<ButtonComponentDeclaration> components = objectMapper.readValue(value, COMPONENTS_REF);
                    declarations.addAll(components);
                } else if (isComponentTemplateAttribute(name)) {
                    List<ButtonComponentTemplateDeclaration> componentTemplatesRefs =
                            objectMapper.readValue(value, COMPONENT_TEMPLATES_REF);
                    // Process attributes are read only when the activity actually references a
                    // template.
                    if (!componentTemplatesRefs.isEmpty()) {
                        List<ButtonComponentTemplateDeclaration> componentTemplates =
                                readComponentTemplates(processExtendedAttrs);
                        List<ButtonComponentDeclaration> mergedComponents =
                                mergeComponents(componentTemplates, componentTemplatesRefs);
                        declarations.addAll(mergedComponents);
                    }
                }
            }
        }
        return declarations;
    }

    /**
     * Only the first process attribute whose name is a template attribute and whose value has text
     * is used; later ones are ignored. If none is found, the list is empty, so any reference then
     * fails in getTemplate.
     */
    private List<ButtonComponentTemplateDeclaration> readComponentTemplates(String[][] processExtendedAttrs) throws IOException {
        for (String[] attr : processExtendedAttrs) {
            String name = attr[0];
            String value = attr[1];
            if (StringUtils.hasText(value) && isComponentTemplateAttribute(name)) {
                return objectMapper.readValue(value, COMPONENT_TEMPLATES_REF);
            }
        }
        return new LinkedList<>();
    }

    /**
     * Each override is matched to its template by id, and the merged components are appended in
     * the order of the overrides.
     */
    private List<ButtonComponentDeclaration> mergeComponents(List<ButtonComponentTemplateDeclaration> templates,
                                                             List<ButtonComponentTemplateDeclaration> overrides) {
        List<ButtonComponentDeclaration> components = Lists.newArrayList();
        for (ButtonComponentTemplateDeclaration override : overrides) {
            ButtonComponentTemplateDeclaration template = getTemplate(override.getId(), templates);
            components.addAll(getMergedComponents(template, override));
        }
        return components;
    }

    /**
     * The first template with an equal id wins; if none matches, the reading fails with
     * InvalidComponentException.
     */
    private ButtonComponentTemplateDeclaration getTemplate(String id, List<ButtonComponentTemplateDeclaration> templates) {
        for (ButtonComponentTemplateDeclaration template : templates) {
            if (template.getId().equals(id)) {
                return template;
            }
        }
        throw new InvalidComponentException("Button has reference to component template which are not defined in process.");
    }

    private List<ButtonComponentDeclaration> getMergedComponents(ButtonComponentTemplateDeclaration template,
                                                                 ButtonComponentTemplateDeclaration override) {
        final List<ButtonComponentDeclaration> templateComponents = template.getComponents();
        final List<ButtonComponentDeclaration> overrideComponents = override.getComponents();
        return templateComponents.stream()
                .map(templateComponent -> {
                    // The snapshot is needed because the same template may be referenced by
                    // several overrides; mutating the template's own component would carry one
                    // override's changes into the next.
                    ButtonComponentDeclaration merged = templateComponent.generateSnapshot();
                    // The reference's action always replaces the template component's action, even
                    // when it is null, and a null action makes the button match every action.
                    merged.setAction(override.getAction());
                    return getMergedComponent(merged, overrideComponents);
                })
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * When both sides have a templateComponentId, the match uses it; otherwise it falls back to
     * the id. For example, a template component with id "ok" and templateComponentId "t1" matches
     * an override with id "x" and templateComponentId "t1". Only the first match is merged, and
     * with no match the source is returned unchanged.
     */
    private ButtonComponentDeclaration getMergedComponent(ButtonComponentDeclaration sourceComponent,
                                                          List<ButtonComponentDeclaration> overrideComponents) {
        overrideComponents.stream()
                .filter(overrideComponent -> {
                    if (sourceComponent.getTemplateComponentId() != null && overrideComponent.getTemplateComponentId() != null) {
                        return overrideComponent.getTemplateComponentId().equals(sourceComponent.getTemplateComponentId());
                    } else {
                        return overrideComponent.getId().equals(sourceComponent.getId());
                    }
                })
                .findFirst().ifPresent(overrideComponent -> sourceComponent.merge(overrideComponent));
        return sourceComponent;
    }

}
