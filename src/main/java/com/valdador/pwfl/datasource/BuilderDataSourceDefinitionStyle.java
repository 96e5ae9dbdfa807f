package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BuilderDataSourceDefinitionStyle extends BuilderComponentDefinitionStyle {
    
    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        Method method = getDataSourceMethod(definitionClazz);
        return new InvocableDataSource((DataSourceDefinition) definition, method, instance);
    }
    
    @Override
    public boolean supports(Class<?> definitionClazz) {
        return hasDefineAnnotation(definitionClazz)
                && definitionClazz.isAnnotationPresent(DataSource.class);
    }
    
    @Override
    protected ComponentDefinitionBuilder<DataSourceDefinitionBuilder> getBuilder(Translator translator) {
        return new DataSourceDefinitionBuilder(translator);
    }
    
    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // A definition class with zero define methods, or with two or more, is rejected.
        Assert.isTrue(methods.size() == 1, "DataSource's definition class must have exactly one defined data source.");
    }

    private Method getDataSourceMethod(Class<?> clazz) {
        // The first public method named "datasource" is used, including inherited ones. With
        // overloads, which one is picked depends on reflection order.
        for (Method method : clazz.getMethods()) {
            if ("datasource".equals(method.getName())) {
                return method;
            }
        }
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain datasource method.");
    }
}
