/*
 * Turns a stored data source declaration into a callable instance. The data source registered for
 * the declaration's type is invoked with parameters built from the declaration, and the
 * declaration's settings are copied onto the returned instance. The instance is then wrapped in a
 * DataSourceInstanceWrapper that adds tracing and result caching. The declaration's operation is
 * held in DataSourceContext only while the call runs.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceEvaluatorImpl extends ComponentEvaluator implements DataSourceEvaluator {

    private static final Logger log = LoggerFactory.getLogger(DataSourceEvaluatorImpl.class);

    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    public DataSourceEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public DataSourceInstance call(DataSourceDeclaration declaration) {
        // The finally block deactivates the context even when the type is not registered or the
        // invocation throws.
        DataSourceContext context = DataSourceContext.activate(declaration.getOperation());
        try {
            InvocableDataSource dataSource = componentRegistry.getDataSource(declaration.getType());
            if (dataSource == null) {
                throw new ComponentNotRegisteredException("Declared data source[" + declaration.getType() + "] is not registered.");
            }
            log.info("Evaluating data source [{}]", dataSource);

            // The inherited evaluator logic builds the parameters from the declaration and the
            // definition, and is given an empty map and null as its last two arguments.
            Parameters parameters = buildParameters(declaration, dataSource, Maps.newHashMap(), null);

            // The data source must return an AbstractDataSourceInstance; any other type fails here
            // with a ClassCastException.
            AbstractDataSourceInstance dataSourceInstance = (AbstractDataSourceInstance) dataSource.invokeWithResult(parameters, context);
            dataSourceInstance.setDataSourceIdIfEmpty(declaration.getId());
            dataSourceInstance.setDataSourceOperationIfEmpty(declaration.getOperation());
            dataSourceInstance.setDataSourceReplaceSemicolonsCharIfEmpty(declaration.getReplaceSemicolonsChar());
            dataSourceInstance.setDataSourceAllowCacheIfEmpty(declaration.getAllowCache());
            // Unlike its neighbours, pagination support always comes from the registered
            // definition, not from the declaration.
            dataSourceInstance.setSupportsPagination(dataSource.getSupportsPagination());
            dataSourceInstance.setDataSourceCacheExpireDelayIfEmpty(declaration.getCacheExpirationDelaySec());
            // Each call creates a new wrapper, so it also gets a new result cache.
            return new DataSourceInstanceWrapper(dataSourceInstance, cacheFactory);
        } finally {
            DataSourceContext.deactivate();
        }
    }
}
