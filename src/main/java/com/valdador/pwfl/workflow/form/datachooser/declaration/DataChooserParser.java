/*
 * Turns a Jackson JSON node into a DataChooserDeclaration with parameters, mappings and
 * auto-mapping settings. A node with a blank id yields null rather than a declaration. The
 * JsonParser given at construction supplies the codec used to bind the autoMapping object.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataChooserParser extends ComponentParser<DataChooserDeclaration> {

    private final JsonParser jp;

    public DataChooserParser(JsonParser jp) {
        this.jp = jp;
    }

    @Override
    public DataChooserDeclaration deserialize(JsonNode node) throws JsonProcessingException, IOException {
        String id = asString(node, "id");
        if(StringUtils.isBlank(id)){
            return null;
        }
        DataChooserDeclaration dataChooser = new DataChooserDeclaration(id);
        dataChooser.setParameters(readParameters(node.get("parameters")));
        dataChooser.setMappings(readMappings(node.get("mappings")));
        dataChooser.setAutoMapping(readAutoMappingConfig(node.get("autoMapping")));
        return dataChooser;
    }

    protected Map<String, MappingDeclaration> readMappings(JsonNode mappingsNode) {
        // A LinkedHashMap keeps mappings in the order their fields appear in the JSON object, and
        // a missing or JSON null node gives an empty map.
        Map<String, MappingDeclaration> mappings = Maps.newLinkedHashMap();
        if(mappingsNode == null || mappingsNode.isNull()){
            return mappings;
        }
        Iterator<Map.Entry<String, JsonNode>> iterator = mappingsNode.fields();
        while(iterator.hasNext()){
            Map.Entry<String, JsonNode> mapping = iterator.next();
            String id = mapping.getKey();
            JsonNode value = mapping.getValue();
            // Each field name becomes the mapping id; for example, {"m1": {"name": "N",
            // "variable": "v"}} yields mapping m1 with name N and variable v.
            mappings.put(id, buildMapping(id, value));
        }
        return mappings;
    }

    protected MappingDeclaration buildMapping(String mappingId, JsonNode node){
        String name = asString(node, "name");
        String variable = asString(node, "variable");
        boolean hidden = asBoolean(node, "hidden");
        boolean verify = asBoolean(node, "verify");
        return new MappingDeclaration(mappingId, name, variable, hidden, verify);
    }

    private AutoMappingConfig readAutoMappingConfig(JsonNode autoMappingNode) throws JsonProcessingException, IOException {
        if(autoMappingNode == null || autoMappingNode.isNull()){
            // A missing or null autoMapping node gives a default config instead of null.
            return new AutoMappingConfig();
        }
        JsonParser innerParser = autoMappingNode.traverse();
        // A parser from traverse() has no codec, and readValueAs needs one, so the outer parser's
        // codec is reused for binding.
        innerParser.setCodec(jp.getCodec());
        return innerParser.readValueAs(AutoMappingConfig.class);
    }

}
