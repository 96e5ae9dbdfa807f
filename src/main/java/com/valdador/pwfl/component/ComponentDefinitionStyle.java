package com.valdador.pwfl.component;

import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.List;

/**
 * A way in which a class defines components: it says which classes it reads and makes their
 * components.
 */
public interface ComponentDefinitionStyle {

    boolean supports(Class<?> definitionClazz);

    List<WorkflowComponent> create(Class<?> definitionClazz, InstanceFactory instanceFactory);
}
