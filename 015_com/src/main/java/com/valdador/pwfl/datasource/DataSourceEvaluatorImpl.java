package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceEvaluatorImpl extends ComponentEvaluator implements DataSourceEvaluator {
    
    private WorkflowComponentRegistry componentRegistry;
    
    @Autowired
    public DataSourceEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public DataSourceInstance call(DataSourceDeclaration declaration) {
        InvocableDataSource dataSource = componentRegistry.getDataSource(declaration.getType());
        
        if (dataSource == null) {
            // An unregistered type fails here, before any parameters are built.
            throw new ComponentNotRegisteredException("Declared data source[" + declaration.getType() + "] is not registered.");
        }
        
        Parameters parameters = buildParameters(declaration, dataSource, Maps.newHashMap(), null);
        return (DataSourceInstance) dataSource.invokeWithResult(parameters);
    }
}
