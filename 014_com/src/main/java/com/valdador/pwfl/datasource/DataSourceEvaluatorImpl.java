package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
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
public class DataSourceEvaluatorImpl extends ComponentEvaluator
                                implements DataSourceEvaluator{

    private static final Logger log = LoggerFactory.getLogger(DataSourceEvaluatorImpl.class);

    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public DataSourceEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }


    @Override
    public DataSourceInstance call(DataSourceDeclaration dataSourceDeclaration) {
        // The context is activated before the type lookup, so the finally block always has a
        // context to deactivate, even when the type is not registered.
        DataSourceContext context = DataSourceContext.activate(dataSourceDeclaration.getOperation());
        try {
            InvocableDataSource dataSource = componentRegistry.getDataSource(dataSourceDeclaration.getType());
            if (dataSource == null) {
                throw new ComponentNotRegisteredException("Declared data source["
                        + dataSourceDeclaration.getType() + "] is not registered.");
            }
            log.debug("Evaluating data source [{}]", dataSource);
            Parameters parameters = buildParameters(dataSourceDeclaration, dataSource, Maps.newHashMap(), null);
            // The cast requires every registered data source to return an
            // AbstractDataSourceInstance, because the setters below exist only on that type.
            AbstractDataSourceInstance dataSourceInstance = (AbstractDataSourceInstance)dataSource.invokeWithResult(parameters, context);
            // Declaration values fill only the fields the data source left empty, so values the
            // instance set itself take precedence.
            dataSourceInstance.setDataSourceIdIfEmpty(dataSourceDeclaration.getId());
            dataSourceInstance.setDataSourceOperationIfEmpty(dataSourceDeclaration.getOperation());
            dataSourceInstance.setDataSourceReplaceSemicolonsCharIfEmpty(dataSourceDeclaration.getReplaceSemicolonsChar());
            return new DataSourceInstanceWrapper(dataSourceInstance);
        } finally {
            DataSourceContext.deactivate();
        }
    }
}
