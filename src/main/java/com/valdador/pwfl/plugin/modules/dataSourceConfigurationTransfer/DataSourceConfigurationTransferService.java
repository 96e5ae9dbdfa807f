/*
 * Moves data source declarations in and out as JSON, rewriting parameter values on the way through
 * per-type property mappings taken from registered providers. Export reads the declarations from
 * DataSourceService, swaps each mapped base value for its new value, and serializes the list.
 * Import swaps mapped new values back to base values, or to a configured default, then adds or
 * updates each declaration. Mappings are gathered from the registry on every call. Values are
 * rewritten in place, so the passed declarations keep the converted values afterwards.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.transfer.DataSourceConfigurationTransferProvider;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertiesMappings;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertyMapping;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertyMappingValue;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DataSourceConfigurationTransferService {

    private static final Logger LOG= LoggerFactory.getLogger(DataSourceConfigurationTransferService.class);
    private final DataSourceConfigurationTransferRegistry registry;
    private final WorkflowComponentRegistry workflowComponentRegistry;
    private final DataSourceService dataSourceService;
    /**
     * A private mapper with Jackson defaults, not a Spring bean, so exports use default
     * serialization settings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Wraps each declaration DataSourceService returns in a DataSourceDeclarationDto and sends the
     * list through the overload below.
     */
    public InputStream exportDeclarations() throws JsonProcessingException {
        List<DataSourceDeclarationDto> declarations = dataSourceService.getDeclarations()
                .stream()
                .map(DataSourceDeclarationDto::new)
                .toList();
        return exportDeclarations(declarations);
    }

    public InputStream exportDeclarations(List<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        // Mapping must run before serialization so the JSON carries new values; with export set, a
        // value equal to a mapping's base value becomes its new value.
        mapDeclarationsDtoProperties(declarations, true);
        return exportDeclarationsToStream(declarations);
    }

    /**
     * Returns counts of added and overwritten declarations; a declaration of an unregistered type,
     * or one that exists while overwrite is false, is skipped and appears in neither count.
     */
    public DataSourceImportResult importDeclaration(List<DataSourceDeclaration> declarations, boolean overwrite) {
        // AtomicInteger serves as a counter the forEach lambda can update, since captured locals
        // must be effectively final.
        AtomicInteger numberOfImportedSources = new AtomicInteger(0);
        AtomicInteger numberOfOverwrittenSources = new AtomicInteger(0);
        // Runs before the registration check, so every declaration with a mapped type gets its
        // values converted back, including ones later skipped.
        mapDeclarationsProperties(declarations, false);
        declarations.forEach(declaration -> {
            LOG.info("Try to import datasource [{}]", declaration.getId());
            if(workflowComponentRegistry.getDataSource(declaration.getType()) != null) {
                // Existence is decided by id alone; a stored declaration with the same id but
                // another type still counts as existing.
                boolean dataSourceExists = dataSourceService.getDataSource(declaration.getId()) != null;
                if (!dataSourceExists) {
                    dataSourceService.addDeclaration(declaration);
                    numberOfImportedSources.incrementAndGet();
                    LOG.info("Datasource [{}] was imported.", declaration.getId());
                } else {
                    if (overwrite) {
                        dataSourceService.updateDeclaration(declaration);
                        numberOfOverwrittenSources.incrementAndGet();
                        LOG.info("Datasource [{}] was overwritten.", declaration.getId());
                    } else {
                        LOG.info("Datasource [{}] has already been added. Skip.", declaration.getId());
                    }
                }
            } else {
                LOG.info("Datasource of type [{}] is not registered. Cannot  add declaration [{}].", declaration.getType(), declaration.getId());
            }
        });
        LOG.info("{} datasources was imported.", numberOfImportedSources.get());
        LOG.info("{} datasources was overwritten.", numberOfOverwrittenSources.get());
        return new DataSourceImportResult(numberOfImportedSources.get(), numberOfOverwrittenSources.get());
    }

    /**
     * Builds a map from data source type to property mappings across all providers;
     * Collectors.toMap throws IllegalStateException if two providers declare the same type.
     */
    private Map<String, List<DataSourcePropertyMapping>> getAllMappings() {
        return registry.getAll().stream()
                .map(DataSourceConfigurationTransferDefinition::getProvider)
                .map(DataSourceConfigurationTransferProvider::getPropertiesMappings)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DataSourcePropertiesMappings::getDataSourceType,
                        DataSourcePropertiesMappings::getMappings));
    }

    /**
     * ByteArrayInputStream holds the whole JSON array in memory, so closing it is not required.
     */
    private InputStream exportDeclarationsToStream(List<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        return new ByteArrayInputStream(
                objectMapper.writeValueAsBytes(declarations)
        );
    }

    /**
     * Only declarations whose type has mappings are visited; every parameter goes to mapProperty
     * with that type's mapping list.
     */
    private void mapDeclarationsDtoProperties(List<DataSourceDeclarationDto> declarationsDto, boolean export) {
        Map<String, List<DataSourcePropertyMapping>> mappings = getAllMappings();
        List<DataSourceDeclarationDto> declarationDtosWithMappings = declarationsDto
                .stream()
                .filter( declaration -> mappings.containsKey(declaration.getType()) )
                .toList();

        for(DataSourceDeclarationDto declarationDto : declarationDtosWithMappings) {
            for(Map.Entry<String, ParameterDeclaration> parameterEntry: declarationDto.getParameters().entrySet()) {
                mapProperty(parameterEntry.getKey(), parameterEntry.getValue(), mappings.get(declarationDto.getType()), export);
            }
        }
    }

    /**
     * Import counterpart of the method above, operating on DataSourceDeclaration entities instead
     * of DTOs.
     */
    private void mapDeclarationsProperties(List<DataSourceDeclaration> declarations, boolean export) {
        Map<String, List<DataSourcePropertyMapping>> mappings = getAllMappings();
        List<DataSourceDeclaration> declarationsWithMappings = declarations
                .stream()
                .filter( dataSourceDeclaration -> mappings.containsKey(dataSourceDeclaration.getType()) )
                .toList();

        for(DataSourceDeclaration declaration : declarationsWithMappings) {
            for(Map.Entry<String, ParameterDeclaration> parameterEntry: declaration.getParameters().entrySet()) {
                mapProperty(parameterEntry.getKey(), parameterEntry.getValue(), mappings.get(declaration.getType()), export);
            }
            declaration.setParameters(declaration.getParameters());
        }
    }

    // Export replaces base values with new ones; import does the reverse, optionally falling back to the default value.
    private void mapProperty( String key, ParameterDeclaration parameterDeclaration,
                             List<DataSourcePropertyMapping> mappings, boolean export) {
        // The first mapping whose property name equals the parameter key is used; a parameter with
        // no mapping is left untouched.
        DataSourcePropertyMapping propertyMapping = mappings
                .stream()
                .filter( mapping -> mapping.getPropertyName().equals(key) )
                .findFirst()
                .orElse(null);
        if(propertyMapping == null) {
            return;
        }
        // Array parameters contribute each element, scalar ones their single value; elements
        // holding null are never rewritten.
        List<ParameterValue> parameterValues = getParameterValues(parameterDeclaration)
                .stream()
                .filter(candidate -> candidate.getValue() != null)
                .toList();
        for(ParameterValue parameterValue: parameterValues) {
            // Export looks the value up among base values, import among new values, both with
            // equals, so types must match: Integer 1 does not equal Long 1.
            DataSourcePropertyMappingValue mappingValue = propertyMapping.getValues()
                    .stream()
                    .filter(propertyValueMapping -> parameterValue.getValue().equals(export?propertyValueMapping.getBaseValue():propertyValueMapping.getNewValue()))
                    .findFirst()
                    .orElse(null);
            // Because && binds tighter than ||, the default flag applies only on import; on export
            // a value changes only when matched.
            if(mappingValue != null || !export && propertyMapping.isSetDefaultValueOnImport()) {
                // With base "dev" and new "prod": export turns "dev" into "prod"; import turns
                // "prod" into "dev", and an unmatched "test" becomes the default only when
                // setDefaultValueOnImport is set.
                Object newValue = export ? mappingValue.getNewValue(): Optional.ofNullable(mappingValue).map(DataSourcePropertyMappingValue::getBaseValue).orElse(propertyMapping.getDefaultValue());
                parameterValue.setValue(newValue);
            }
        }
    }

    /**
     * Expects an array declaration to hold a List of ParameterValue and a scalar one a single
     * non-null ParameterValue, since List.of throws NullPointerException on null.
     */
    private List<ParameterValue> getParameterValues( ParameterDeclaration parameterDeclaration) {
        if(parameterDeclaration.isArray()) {
            return (List<ParameterValue>) parameterDeclaration.getValue();
        } else {
            ParameterValue parameterValue = (ParameterValue) parameterDeclaration.getValue();
            return List.of(parameterValue);
        }
    }

}
