/*
 * Holds a legacy data chooser declaration. Gson fills it from JSON through the no-argument
 * constructor, which fixes the id to EMPTY, and the cache then adds the class name, criteria,
 * mappings and leftover keys.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class OldDataChooserDeclaration extends DataChooserDeclaration {

    private String className;
    private List<String> criteria = new ArrayList<>();
    private Map<String, String> customKeys = new HashMap<>();

    private static final String EMPTY_DECLARATION_ID = "EMPTY";

    public OldDataChooserDeclaration() {
        super(EMPTY_DECLARATION_ID);
    }

    /**
     * Keyed by mapping id, so a later mapping with the same id replaces the earlier one.
     */
    public void addMapping(MappingDeclaration mapping){
        super.getMappings().put(
                mapping.getId(),
                mapping
        );
    }

    public void addCustomKey(String key, String value){
        customKeys.put(key, value);
    }
}
