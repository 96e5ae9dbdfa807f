/*
 * Loads and caches data chooser declarations for process variables, keyed by package id, package
 * internal version, process definition id and variable id. On a cache miss, the loader finds the
 * variable's DataField in the workflow process and passes its DATA_CHOOSER_DEFINITION extended
 * attribute to the DataChooserReader. If the reader yields null, the loader falls back to the
 * legacy format. A miss that finds no variable, no attribute or no declaration produces a
 * declaration with id EMPTY, so callers always receive a non-null value. Callers outside Spring
 * get the bean through the static get().
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataChooserDeclarationCache {

    private static final String EMPTY_DECLARATION_ID = "EMPTY";
    /**
     * Gson instances are thread-safe, so one shared static instance serves all cache loads.
     */
    private static Gson gson = new Gson();

    @Autowired
    private DataChooserReader dataChooserReader;

    /**
     * Holds at most 100 declarations and evicts entries beyond that. EMPTY declarations are cached
     * too, so a variable without a chooser is not looked up again until it is evicted.
     */
    private final LoadingCache<DataChooserDefinitionKey, DataChooserDeclaration> dataChooserDeclarationsCache =
            CacheBuilder.newBuilder()
                    .maximumSize(100)
                    .build(CacheLoader.from(this::getDataChooserDeclaration));

    private DataChooserDeclaration getDataChooserDeclaration(DataChooserDefinitionKey autoMappingKey){
        DataField variable = SharkFunctions.getWorkflowProcessByDefId(
                autoMappingKey.getProcessDefId(),
                autoMappingKey.getPackageId(),
                autoMappingKey.getPackageVersion()
        ).getDataField(autoMappingKey.getVariableId());
        if(variable == null){
            // A Guava CacheLoader must not return null, so each missing piece maps to the EMPTY
            // declaration instead.
            return emptyDataChooserDeclaration();
        }
        ExtendedAttribute definitionAttr = variable.getExtendedAttributes().getFirstExtendedAttributeForName("DATA_CHOOSER_DEFINITION");
        if(definitionAttr == null){
            return emptyDataChooserDeclaration();
        }

        DataChooserDeclaration dataChooserDeclaration = dataChooserReader.readDataChooser(definitionAttr.getVValue());
        if(dataChooserDeclaration == null) {
            // A null from the reader sends the attribute through the legacy path, which reads it
            // as Gson JSON plus DATA_CHOOSER lines.
            dataChooserDeclaration = oldDataChooserDeclaration(variable, definitionAttr);
        }
        return dataChooserDeclaration != null ? dataChooserDeclaration : emptyDataChooserDeclaration();
    }

    private  DataChooserDeclaration emptyDataChooserDeclaration(){
        return new DataChooserDeclaration(EMPTY_DECLARATION_ID);
    }

    // Builds a declaration from the legacy "key=value" lines of the DATA_CHOOSER attribute
    private DataChooserDeclaration oldDataChooserDeclaration(DataField variable, ExtendedAttribute definitionAttr){
        // The definition attribute's JSON seeds the legacy object before the DATA_CHOOSER lines
        // override or extend it.
        OldDataChooserDeclaration oldDataChooserDeclaration = gson.fromJson(definitionAttr.getVValue(), OldDataChooserDeclaration.class);
        ExtendedAttribute dcAttr = variable.getExtendedAttributes().getFirstExtendedAttributeForName("DATA_CHOOSER");
        if(dcAttr == null){
            return oldDataChooserDeclaration;
        }
        String[] lines = dcAttr.getVValue().split("\n");
        for(String line : lines){
            String[] prop = line.split("=");
            String key = prop[0];
            // A line with no '=' or with more than one gets an empty value; for example, "a=b=c"
            // splits into three parts and yields "".
            String value = prop.length == 2 ? prop[1] : "";
            if(key.equals("class")){
                oldDataChooserDeclaration.setClassName(value);
            }
            else if(key.equals("formCriteria")){
                oldDataChooserDeclaration.setCriteria(
                        Arrays.asList(value.split(";"))
                );
            }else if(key.startsWith("mapping")){
                // The value needs at least three ';' parts: "id;variable;name" is passed as id,
                // name and variable in the constructor's order, with hidden and verify off.
                String[] mappingDef = value.split(";", 4);
                MappingDeclaration mapping = new MappingDeclaration(
                        mappingDef[0],
                        mappingDef[2],
                        mappingDef[1],
                        false,
                        false
                );
                oldDataChooserDeclaration.addMapping(mapping);
            } else {
                oldDataChooserDeclaration.addCustomKey(key, value);
            }
        }
        return oldDataChooserDeclaration;
    }

    public static DataChooserDeclarationCache get(){
        return SpringContext.getBean(DataChooserDeclarationCache.class);
    }

    public DataChooserDeclaration get(Package pack, String processDefId, String dataChooserId){
        DataChooserDefinitionKey key = new DataChooserDefinitionKey(
                pack.getId(),
                pack.getInternalVersion(),
                processDefId,
                dataChooserId
        );
        // getUnchecked wraps any exception thrown by the loader in an unchecked exception.
        return dataChooserDeclarationsCache.getUnchecked(key);
    }

    @Data
    @AllArgsConstructor
    private class DataChooserDefinitionKey{
        private String packageId;
        private String packageVersion;
        private String processDefId;
        private String variableId;
    }

}
