/*
 * Turns document views into their transfer form and back. On export, the view's class id is looked
 * up among the given classes and stored as that class's name; an unknown id gives null. On import,
 * the name is looked up the same way and turned back into an id; an unknown or null name gives a
 * null id. The display location travels as the name of its enum constant.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Document views and their transfer form; the view's document class travels by its name and comes
 * back as the id of the class of that name among the given ones.
 */
public class ConfigurationDtoDocumentViewConverter {

    public static List<ConfigurationDtoDocumentView> convertToDto(List<DocumentViewsTable> views, List<DocumentClass> docClasses) {
        // Sorting is by display value, which is the view name, so lists come out in name order;
        // the comparator throws NullPointerException on a view with no name.
        return views.stream().map(view -> convertToDto(view, docClasses))
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentView convertToDto(DocumentViewsTable view, List<DocumentClass> docClasses) {
        ConfigurationDtoDocumentView dto = new ConfigurationDtoDocumentView();
        dto.getMetadata().setDisplayValue(view.getDocument_view_name());
        dto.setDocumentViewName(view.getDocument_view_name());
        dto.setDocClass(docClasses.stream().filter(dc -> Objects.equals(dc.getId(), view.getDoc_class_id()))
                .map(DocumentClass::getName).findFirst().orElse(null));
        dto.setUserId(view.getUser_id());
        dto.setTaskDefId(view.getTask_def_id());
        dto.setRegex(view.getRegex());
        // Stored as the enum constant's name, so the import's valueOf must see exactly that text;
        // any other name throws IllegalArgumentException.
        dto.setShowOn(view.getShowOn() == null ? null : view.getShowOn().name());
        dto.setAmount(view.getAmount());
        // A null flag is exported as false, so a round trip turns null into false.
        dto.setDescending(Boolean.TRUE.equals(view.getIs_descending()));
        return dto;
    }

    public static DocumentViewsTable convertToEntity(ConfigurationDtoDocumentView dto, List<DocumentClass> docClasses) {
        DocumentViewsTable view = new DocumentViewsTable();
        view.setDocument_view_name(dto.getDocumentViewName());
        view.setDoc_class_id(docClasses.stream().filter(dc -> dc.getName().equals(dto.getDocClass()))
                .map(DocumentClass::getId).findFirst().orElse(null));
        view.setUser_id(dto.getUserId());
        view.setTask_def_id(dto.getTaskDefId());
        view.setRegex(dto.getRegex());
        view.setShowOn(dto.getShowOn() == null ? null : DocumentViewDisplayLocation.valueOf(dto.getShowOn()));
        view.setAmount(dto.getAmount());
        view.setIs_descending(dto.isDescending());
        return view;
    }
}
