/*
 * Exposes HTTP endpoints under /datasources for listing, reading, creating, updating, deleting,
 * exporting and importing data source declarations, and for trying out a declaration through a
 * temporary cache. Declarations are kept through DataSourceService, while
 * WorkflowComponentRegistry supplies the data source types they refer to. The list, tree, create
 * and import paths leave out or reject declarations whose type is not registered. Export is a
 * two-step flow: an export call serializes declarations to JSON, parks the bytes in a static map
 * under a fresh UUID and returns that UUID, and the download call takes them out once. The
 * temporary endpoints delegate to TemporaryDataSourceExecutor, and the UUID returned by
 * temporary/create keys the later modification, data and remove calls.
 */
package com.valdador.pwfl.datasource.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.ComponentDefinitionDto;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.DataSourceCacheExpiredException;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.DataSourceDto;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.datasource.TemporaryDataSourceExecutor;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.declaration.DataSourceReader;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.PaginatedList;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/datasources")
public class DataSourceController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

    @Autowired
    private WorkflowComponentRegistry registry;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataSourceReader reader;
    @Autowired
    private TemporaryDataSourceExecutor temporaryDataSourceExecutor;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * This map is static, so all requests share it. Each export adds one entry, and the first
     * download of that UUID takes the entry out, so a second download of the same UUID finds
     * nothing.
     */
    private static ConcurrentMap<UUID, InputStream> oneTimeFiles = new ConcurrentHashMap<>();

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<DataSourceDeclarationDto> getDataSources(
            @RequestParam(required = false) List<String> operations,
            @RequestParam(required = false) String query,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit, SortDto sort) {

        // SortDto is bound from the request parameters. When it yields no sorter, the list falls
        // back to ordering by name.
        Sorter sorter = sort.getSorter();
        if (sorter == null) {
            sorter = new Sorter("name");
        }

        // With a blank or absent query, no filter is passed to the service. Otherwise a
        // declaration matches when its id, name or description contains the query
        // case-insensitively; for example, query crm becomes the pattern %crm% for each of the
        // three fields.
        GroupHibernateFilter filters = null;
        if (StringUtils.isNotBlank(query)) {
            filters = new GroupHibernateFilter(LogicOperator.OR);
            filters.addFilter(new SimpleHibernateFilter("id", "%" + query + "%", FilterOperator.ILIKE));
            filters.addFilter(new SimpleHibernateFilter("name", "%" + query + "%", FilterOperator.ILIKE));
            filters.addFilter(new SimpleHibernateFilter("description", "%" + query + "%", FilterOperator.ILIKE));
        }
        CountedResult<DataSourceDeclaration> declarations = dataSourceService.getDeclarations(filters, Pagination.create(sorter, 0, 0));

        List<DataSourceDeclarationDto> dtos = declarations.getData()
                .stream()
                .filter(d -> {
                    InvocableDataSource dataSource = registry.getDataSource(d.getType());
                    if (dataSource != null) {
                        if (CollectionUtils.isEmpty(dataSource.getOperations()) || CollectionUtils.isEmpty(operations)) {
                            return true;
                        }
                        for (String operation : operations) {
                            if (dataSource.getOperations().contains(DataSourceOperation.valueOf(operation.toUpperCase()))) {
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .map(DataSourceDeclarationDto::new)
                .collect(Collectors.toList());

        // The total is the count left after the in-memory operations filter, not the service's own
        // count. PaginatedList then applies start and limit to that filtered list.
        return new CountedResult<>(dtos.size(), new PaginatedList<>(dtos, limit).getRange(start));
    }

    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public DataSourceDto getDataSource(@PathVariable String id) {
        // The input and output parameters come from the evaluated instance, not from the stored
        // declaration.
        DataSourceDeclaration declaration = dataSourceService.getDeclaration(id);
        DataSourceInstance instance = dataSourceService.getDataSource(id);

        return new DataSourceDto(new DataSourceDeclarationDto(declaration), instance.getInputParameters(), instance.getOutputParameters());
    }

    @RequestMapping(value = "tree", method = RequestMethod.GET)
    @ResponseBody
    public DataSourceTree getDataSources() {
        List<InvocableDataSource> components = registry.getDataSources();
        List<DataSourceDeclaration> declarations = dataSourceService.getDeclarations();

        // A declaration goes into the tree only if some registered component has an id equal to
        // the declaration's type.
        List<DataSourceDeclarationDto> dtos = declarations.stream()
                .filter(d -> components.stream()
                        .filter(c -> c.getId().equals(d.getType())).findFirst().isPresent())
                .map(DataSourceDeclarationDto::new)
                .collect(Collectors.toList());

        return new DataSourceTree(dtos, registry);
    }

    @RequestMapping(value = "declaration/{id}", method = RequestMethod.GET)
    @ResponseBody
    public DataSourceDeclarationDto read(@PathVariable String id) {
        return new DataSourceDeclarationDto(dataSourceService.getDeclaration(id));
    }

    @RequestMapping(value = "declaration/create", method = RequestMethod.POST)
    @ResponseBody
    public RestResult create(String form) {
        DataSourceDeclaration dataSourcedeclaration = reader.readDataSource(form);
        String id = dataSourcedeclaration.getId();
        // The type check runs before the duplicate check. A form with an unknown type is therefore
        // reported as such even if its id is already taken.
        if (registry.getDataSource(dataSourcedeclaration.getType()) == null) {
            return new RestResult(false, MessageHelper.getMessage("datasources-type-notexists", dataSourcedeclaration.getType()));
        }
        if (dataSourceExists(id)) {
            return new RestResult(false, MessageHelper.getMessage("Zrodlo_danych_istnieje", id));
        }
        dataSourceService.addDeclaration(dataSourcedeclaration);
        return new RestResult(true, MessageHelper.getMessage("Pomyslnie_utworzono_zrodlo_danych"));
    }

    private boolean dataSourceExists(String id) {
        // Relies on getDeclaration returning null for an id that has no declaration.
        return dataSourceService.getDeclaration(id) != null;
    }

    @RequestMapping(value = "declaration/update", method = RequestMethod.POST)
    @ResponseBody
    public RestResult save(String form) {
        // Unlike create, no registry check and no duplicate-id check is made before the
        // declaration is handed to updateDeclaration.
        DataSourceDeclaration declarationToSave = reader.readDataSource(form);

        dataSourceService.updateDeclaration(declarationToSave);

        return new RestResult(true, MessageHelper.getMessage("Pomyslnie_zapisano_zrodlo_danych"));

    }

    @RequestMapping(value = "declaration/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(@PathVariable String id) {
        // The declaration is looked up first so that removeDeclaration receives the entity rather
        // than the id.
        dataSourceService.removeDeclaration(dataSourceService.getDeclaration(id));
    }

    @RequestMapping(value = "definitions", method = RequestMethod.GET)
    @ResponseBody
    public List<DataSourceTypeDto> getTypes(@RequestParam(required = false) String query,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit) {
        List<InvocableDataSource> components = registry.getDataSources();
        // Sorts the list returned by the registry by name, ignoring case, before the query filter
        // and paging run.
        components.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        if (StringUtils.isNotBlank(query)) {
            // A type matches when its id, name or description contains the query, with both sides
            // compared in lower case; for example, query Sql matches a type named MySQL Source.
            components = components.stream()
                    .filter(c -> {
                        if (c.getId().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        if (c.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        if (c.getDescription().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
        }

        // Unlike the declaration list, this endpoint returns only the requested page, with no
        // total count.
        return new PaginatedList<>(components.stream()
                .map(d -> new DataSourceTypeDto(d.getId(), d.getName(), d.getDescription()))
                .collect(Collectors.toList()), limit).getRange(start);
    }

    @RequestMapping(value = "definition/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ComponentDefinitionDto getType(@PathVariable String id) {
        InvocableDataSource component = registry.getDataSource(id);

        // An unknown type id yields null rather than an error.
        if (component == null) {
            return null;
        } else {
            return new ComponentDefinitionDto(component);
        }
    }

    @RequestMapping(value = "declarations/export/all", method = RequestMethod.POST)
    @Transactional
    public
    @ResponseBody
    String exportDeclarations() throws IOException {
        // A set is used so that DTOs equal under DataSourceDeclarationDto's equality are written
        // only once.
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();

        dataSourceService.getDeclarations()
                .forEach(declaration -> declarationsDto.add(new DataSourceDeclarationDto(declaration)));

        return exportDeclarationsToStream(declarationsDto);

    }

    @RequestMapping(value = "declarations/export", method = RequestMethod.POST)
    @Transactional
    public
    @ResponseBody
    String exportDeclarations(@RequestBody List<DataSourceExportDto> exportResources) throws IOException {
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();
        // A definition entry expands to every declaration the service returns for that id. Any
        // other entry adds the single declaration with that id, or nothing if it does not exist.
        exportResources.forEach(resource -> {
            if (resource.isDefinition()) {
                dataSourceService.getDeclarations(resource.getId())
                        .forEach(declarationToAdd -> declarationsDto.add(new DataSourceDeclarationDto(declarationToAdd)));
            } else {
                DataSourceDeclaration declaration = dataSourceService.getDeclaration(resource.getId());
                if (declaration != null) {
                    declarationsDto.add(new DataSourceDeclarationDto(declaration));
                }
            }
        });

        return exportDeclarationsToStream(declarationsDto);
    }

    private String exportDeclarationsToStream(Set<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        // The whole set is serialized into memory as a JSON array now, and the stream is read only
        // when the download endpoint serves it.
        InputStream is = new ByteArrayInputStream(objectMapper.writeValueAsBytes(declarations));

        UUID id = UUID.randomUUID();
        oneTimeFiles.put(id, is);
        // The caller receives only the UUID and must request declarations/download/{uuid} to get
        // the file.
        return id.toString();
    }

    @RequestMapping(value = "declarations/download/{uuid}", method = RequestMethod.GET)
    @ResponseBody
    public DownloadResource download(@PathVariable String uuid) throws IOException {
        // A string that is not a valid UUID makes UUID.fromString throw IllegalArgumentException
        // before the map is touched.
        UUID id = UUID.fromString(uuid);
        // remove fetches and deletes in one atomic step on the concurrent map, so two downloads of
        // the same UUID cannot both get the stream.
        InputStream is = oneTimeFiles.remove(id);
        if (is == null) {
            throw new HttpServerErrorException(HttpStatus.NOT_FOUND);
        }
        // For a ByteArrayInputStream, available() is the number of unread bytes. Since nothing has
        // read this stream yet, that equals the full JSON length.
        return new DownloadResource("datasources.json", is.available(), is);
    }

    @RequestMapping(value = "declarations/import", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @Transactional
    public
    @ResponseBody
    String importDeclarations(@RequestParam MultipartFile file) throws JsonProcessingException {
        boolean success = true;
        String message = "";

        try {
            // The upload is decoded as UTF-8 and parsed as a list of declarations. If reading or
            // parsing throws, nothing has been added yet.
            String json = IOUtils.toString(file.getInputStream(), StandardCharsets.UTF_8.name());
            List<DataSourceDeclaration> declarations = reader.readDataSources(json);
            log.debug("Read {} datasources from file", declarations.size());
            // An AtomicInteger is used because the lambda below cannot reassign a local int. It
            // counts only declarations that were actually added.
            AtomicInteger numberOfImportedSources = new AtomicInteger(0);
            // Each declaration is handled on its own: unregistered types and ids that already
            // exist are skipped with a debug log. Importing the same file a second time therefore
            // adds nothing.
            declarations.forEach(declaration -> {
                log.debug("Try to import datasource [{}]", declaration.getId());
                if (registry.getDataSource(declaration.getType()) == null) {
                    log.debug("Datasource of type [{}] is not registered. Cannot  add declaration [{}].",
                            declaration.getType(), declaration.getId());
                } else {
                    if (!dataSourceExists(declaration.getId())) {
                        dataSourceService.addDeclaration(declaration);
                        numberOfImportedSources.incrementAndGet();
                        log.debug("Datasource [{}] was imported.", declaration.getId());
                    } else {
                        log.debug("Datasource [{}] has already been added. Skip.", declaration.getId());
                    }
                }
            });
            log.debug("{} datasources was imported.", numberOfImportedSources.get());
            message = MessageHelper.getMessage("datasources-import-success", numberOfImportedSources.get());
        } catch (InvalidComponentException | IOException e) {
            success = false;
            message = MessageHelper.getMessage("datasources-import-invalid-file");
            log.error(e.getMessage(), e);
        }

        // The result is serialized to a JSON string by hand and returned under the text/html
        // content type declared in produces.
        return objectMapper.writeValueAsString(new RestResult(success, message));
    }

    @RequestMapping(value = "temporary/create", method = RequestMethod.POST)
    @ResponseBody
    public EntityRestResult<TemporaryDataSource> cacheAndGetParameters(@RequestParam String form) {
        // Any exception while reading or evaluating the declaration is logged and turned into a
        // failed result with a generic message.
        try {
            DataSourceDeclaration declaration = reader.readDataSource(form);
            EntityRestResult<TemporaryDataSource> result = new EntityRestResult<>(true);
            result.setEntity(temporaryDataSourceExecutor.executeDataSource(declaration));
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new EntityRestResult<>(false, MessageHelper.getMessage("datasources-execute-exception"));
        }
    }

    @RequestMapping(value = "temporary/{uuid}/{operation}", method = RequestMethod.POST)
    @ResponseBody
    public RestResult executeDataSourceModification(@PathVariable String uuid, @PathVariable String operation,
            @RequestBody MultiValueMap<String, String> parameters) {
        String message = "";
        try {
            // The operation path segment is upper-cased to match the enum, so insert becomes
            // INSERT, and an unknown name falls to the generic handler below. toSingleValueMap
            // keeps only the first value of each parameter.
            temporaryDataSourceExecutor.executeDataSourceModification(uuid, DataSourceOperation.valueOf(operation.toUpperCase()),
                    parameters.toSingleValueMap());
            return new RestResult(true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = MessageHelper.getMessage("datasources-cache-expired");
            log.debug(e.getMessage());
        } catch (Exception e) {
            message = MessageHelper.getMessage("datasources-execute-exception");
            log.error(e.getMessage(), e);
        }
        return new RestResult(false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/data", method = RequestMethod.GET)
    @ResponseBody
    public CountedResultDto<Map<String, Object>> getDataSourceData(@PathVariable String uuid,
            @RequestParam Integer start, @RequestParam Integer limit, SortDto sort) {
        String message = "";
        try {
            CountedResult<Map<String, Object>> result = temporaryDataSourceExecutor
                    .getDataSourceData(uuid, Pagination.create(sort.getSorter(), start, limit));
            return new CountedResultDto<>(result.getTotal(), result.getData(), true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = MessageHelper.getMessage("datasources-cache-expired");
            log.debug(e.getMessage());
        } catch (Exception e) {
            // The exception text is joined to the localized message with an HTML br tag.
            message = MessageHelper.getMessage("Nieznany_blad") + "<br>" + e.getMessage();
            log.error(e.getMessage(), e);
        }
        // Failures still return a result object, with total 0, an empty data list and the success
        // flag false.
        return new CountedResultDto<>(0L, Lists.newArrayList(), false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/remove", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult removeTemporarySourceData(@PathVariable String uuid) {
        // Invalidating a UUID that is not cached does nothing, so this reports success whether or
        // not the entry existed.
        temporaryDataSourceExecutor.removeDataSource(uuid);
        return new RestResult(true, "");
    }
}
