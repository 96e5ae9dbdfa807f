/*
 * Builds a two-level tree for JSON output. Top nodes are categories, each holding one node per
 * data source in that category, and each source node holds its declarations as leaves.
 * Declarations are grouped by data source key, and each source is looked up in the registry to get
 * its categories.
 */
package com.valdador.pwfl.datasource.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Data;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

@Data
public class DataSourceTree {

    @JsonProperty("children")
    private List<DataSourceNode> root;

    public DataSourceTree(List<DataSourceDeclarationDto> dataSources,
                          WorkflowComponentRegistry registry) {
        this.root = new ArrayList<DataSourceNode>();
        createTree(DataSourceDeclarationDto.asMap(dataSources), registry);
    }

    private void createTree(MultiMap map, WorkflowComponentRegistry registry) {
        MultiMap categories = new MultiValueMap();

        map.forEach((key, declaration) -> {
            InvocableDataSource dataSource = registry.getDataSource((String)key);
            // A source in several categories gets a separate node under each one, with its own
            // fresh ids and leaf set.
            for (Category category : dataSource.getCategories()) {
                Set<DataSourceNode> children = new HashSet<>();
                for (DataSourceDeclarationDto dto : (Collection<DataSourceDeclarationDto>) declaration) {
                    children.add(new DataSourceNode(generateUniqueId(dto.getId()), dto.getName(), dto.getDescription(), null));
                }
                DataSourceNode node = new DataSourceNode(
                        generateUniqueId(dataSource.getId()),
                        dataSource.getName(),
                        dataSource.getDescription(),
                        children
                );
                // MultiValueMap appends to a list per key, so all sources of a category collect in
                // one entry, and the List cast below relies on that.
                categories.put(category.getName(), node);
            }
        } );

        categories.forEach((key, nodes) -> {
            String name = (String)key;
            List<DataSourceNode> children = (List<DataSourceNode>) nodes;
            // Category nodes get an empty id and description, and only source and declaration
            // nodes carry generated ids.
            root.add(new DataSourceNode("", name,  "", children));
        });
    }

    private String generateUniqueId(String id) {
        // A random UUID prefix keeps ids distinct when the same source or declaration id appears
        // in several places, for example "<uuid>#ds1".
        return UUID.randomUUID() + "#" + id;
    }

}
