/*
 * Builds, caches and serves the search views of a process definition. init creates a cache keyed
 * by process definition id whose load function is getViewsForProcessDefId. That method resolves
 * the process fields to variable definitions, asks every provider for a template form model, and
 * turns each template into a process-specific model with one column and filter entry per process
 * field. Lookups by id and view type read through the cache, and invalidation drops one id's
 * entry. encodeSearchFormModel turns a view's model into Base64 JSON.
 */
package com.valdador.pwfl.search.dynamic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.search.dynamic.definition.DynamicViewDefinitionProvider;
import com.valdador.pwfl.util.Throwing;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.castor.core.util.Assert;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service responsible for maintenance of {@link ProcessSearchView} cache and fetching and building search views for given process def id.
 * It combines all dynamic view definitions taken by @see {@link DynamicViewDefinitionProvider} instances and build
 * proper {@link ProcessSearchView} for given process definition id.
 *
 */
@Service
public class ProcessSearchViewService {

    private static final Logger log = LoggerFactory.getLogger(ProcessSearchViewService.class);

    @Autowired
    private ProcessVariableService processVariableService;

    @Autowired
    private ProcessFieldService processFieldService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private List<DynamicViewDefinitionProvider> dynamicViewDefinitionProviders;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Null until init runs, so findViewForProcessDefIdAndType and invalidateCacheForProcessDefId
     * depend on the post-construct step having completed.
     */
    private PlusWorkflowCache<String, List<ProcessSearchView>> cache;

    @PostConstruct
    public void init() {
        // The load function is this service's own builder, so a cache miss for an id builds the
        // full list of views for that id.
        DefaultCacheConfig<String, List<ProcessSearchView>> cacheConfig = DefaultCacheConfig.<String, List<ProcessSearchView>>builder()
                .loadFunction(this::getViewsForProcessDefId)
                .build();
        this.cache = cacheFactory.createCache(SystemCacheId.PROCESS_SEARCH_VIEW_CACHE, cacheConfig);
    }

    /**
     * Builds all process search view for provided process definition id.
     *
     * @param processDefinitionId Process definition id
     *
     * @return List of {@link ProcessSearchView}
     */
    public List<ProcessSearchView> getViewsForProcessDefId(String processDefinitionId) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        // Fails with the localized message when no workflow process matches the id, so nothing is
        // built or cached for unknown ids.
        Assert.notNull(workflowProcess, messageHelper.getMessage("Nie_znaleziono_pakietu_dla_procesu"));

        List<SearchFormVariableDefinitionDto> processVariables = processVariableService.getVariablesForProcessDefinition(processDefinitionId);
        // Each process field is replaced by the variable definition with the same id, in process
        // field order; get() throws NoSuchElementException if a field names a variable the process
        // does not define, and two fields naming the same variable give two entries.
        List<SearchFormVariableDefinitionDto> processFields = processFieldService.getProcessFields(processDefinitionId, null)
                .stream()
                .map(processField -> processVariables.stream()
                        .filter(processVariable -> processVariable.getId().equals(processField.getVariableId()))
                        .findFirst()
                        .get())
                .collect(Collectors.toList());

        List<ProcessSearchView> processSearchViewsForProcessDefinitionId = new ArrayList<>();

        // Keyed by view type: two providers reporting the same type make toMap throw
        // IllegalStateException. Each provider builds its template once per load, and the
        // resulting map, and so the view list, has no guaranteed order.
        Map<ProcessSearchViewType, SearchFormModelDto> processSearchViewDefinitions = dynamicViewDefinitionProviders
                .stream()
                .collect(Collectors.toMap(DynamicViewDefinitionProvider::getType, dynamicViewDefinitionProvider -> dynamicViewDefinitionProvider.buildSearchFormModelDtoForProcessDefId(processDefinitionId)));

        processSearchViewDefinitions.entrySet().forEach(entry -> {
            ProcessSearchViewType processSearchViewType = entry.getKey();
            // The provider's template goes through the clone-based builder below, and every view
            // of this process gets the same process field columns.
            SearchFormModelDto searchFormModelDto = buildSearchFormModelForProcessDefinition(entry.getValue(), processDefinitionId, processFields);
            ProcessSearchView processSearchView = new ProcessSearchView(processDefinitionId, processSearchViewType, searchFormModelDto);
            processSearchViewsForProcessDefinitionId.add(processSearchView);
        });

        // Empty when no providers are registered, in which case every type lookup for this id
        // yields an empty Optional.
        return processSearchViewsForProcessDefinitionId;
    }

    /**
     * Clones provided <code>SearchFormModelDto</code> and extends it with:
     * <br>
     * -Process specific variables (set searchable and show column fields to true)
     * <br>
     * -Sets process definition id for SearchFormModelDto
     * <br>
     * -Sets process definition id for ProcessVariablesSearchModelDto (needed to load variables )
     *
     * @param processDefinitionId Process definitionId
     * @return {@link SearchFormModelDto}
     */
    private SearchFormModelDto buildSearchFormModelForProcessDefinition(SearchFormModelDto searchFormModelDtoTemplate, String processDefinitionId, List<SearchFormVariableDefinitionDto> processFields) {
        SearchFormModelDto searchFormModelDto;
        try {
            // The checked CloneNotSupportedException is rethrown unchecked, so it propagates out
            // of the cache load to the caller.
            searchFormModelDto = searchFormModelDtoTemplate.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Search form model could not be cloned", e);
        }

        // Whatever variables the template carried are replaced by this list at the end, not merged
        // with it.
        List<VariableSearchModelDto> variables = new ArrayList<>();

        // Sets the process definition filter value so searches from this view are limited to this
        // process.
        searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().setValue(processDefinitionId);
        searchFormModelDto.getProcessVariablesSearchModel().setProcessDefinitionId(processDefinitionId);

        processFields.forEach(processField -> {
            ValueSearchModelDto value = new ValueSearchModelDto();
            value.setType(processField.getRawType());
            value.setSubType(processField.getRawSubType());
            value.setArray(processField.getIsArray());
            // Range search is enabled when the type or subtype is FLOAT or INTEGER, e.g. an array
            // field with subtype INTEGER gets a range, a STRING field does not; StringUtils.equals
            // treats a null type as no match.
            boolean isRangeActive = StringUtils.equals(processField.getRawType(), "FLOAT") || StringUtils.equals(processField.getRawType(), "INTEGER") || StringUtils.equals(processField.getRawSubType(), "FLOAT") || StringUtils.equals(processField.getRawSubType(), "INTEGER");
            value.setRangeActive(isRangeActive);

            ExtraValueSearchModelDto extraValueSearchModel = new ExtraValueSearchModelDto();
            extraValueSearchModel.setShowColumn(true);
            extraValueSearchModel.setShowFilter(true);
            // Every added field gets the same position value and is shown both as a column and as
            // a filter.
            extraValueSearchModel.setPosition(999);

            value.setExtraValueSearchModel(extraValueSearchModel);

            // The entry is identified by the variable's id and labelled with its name.
            variables.add(new VariableSearchModelDto(processField.getId(), processField.getName(), value));
        });

        searchFormModelDto.getProcessVariablesSearchModel().setVariables(variables);

        return searchFormModelDto;
    }

    /**
     * Finds process search view for provided process definition id and <code>ProcessSearchViewType</code> type.
     *
     * @param processDefId Process definition id
     * @param type         {@link ProcessSearchViewType}
     * @return {@link ProcessSearchView}
     */
    public Optional<ProcessSearchView> findViewForProcessDefIdAndType(String processDefId, ProcessSearchViewType type) {
        try {
            // cache.get may trigger a full build; only the first view whose type equals the
            // requested one is returned.
            return cache.get(processDefId).stream()
                    .filter(processSearchView -> processSearchView.getType().equals(type))
                    .findFirst();
        } catch (Exception e) {
            log.error(String.format("Error occurred on accessing dynamic view cache for process definition id: %s", processDefId), e);
            return Optional.empty();
        }
    }

    /**
     * Invalidates search view cache for provided process definition id.
     *
     * @param processDefId Process definition id
     */
    public void invalidateCacheForProcessDefId(String processDefId) {
        cache.invalidate(processDefId);
    }

    /**
     * Encodes <code>SearchFormModelDto</code> of provided {@link ProcessSearchView} as base64 JSON string
     *
     * @param processSearchView Process search view
     * @return Base64 SearchFormModelDto string
     */
    public String encodeSearchFormModel(ProcessSearchView processSearchView) {
        SearchFormModelDto searchFormModelDto = processSearchView.getSearchFormModelDto();
        // A new ObjectMapper with default settings is created on every call.
        ObjectMapper objectMapper = new ObjectMapper();
        String searchFormModelDtoJson = Throwing.throwing(objectMapper::writeValueAsString).apply(searchFormModelDto);
        // The JSON is encoded as UTF-8 bytes and then as standard Base64, with padding and without
        // the URL-safe alphabet.
        return Base64.getEncoder().encodeToString(searchFormModelDtoJson.getBytes(StandardCharsets.UTF_8));
    }
}
