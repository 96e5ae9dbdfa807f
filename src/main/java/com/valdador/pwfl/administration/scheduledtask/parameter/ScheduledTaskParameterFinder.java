/*
 * Finds parameters in a list by turning both sides into ScheduledTaskParameterSelector values and
 * comparing them. The findIn methods pair a list of stored parameter entities or method DTO
 * parameters with the function that builds a selector for each element. The by methods on the
 * returned FindIn turn the query parameter into a selector and return the first list element whose
 * selector it equals. Entity selectors need ScheduledTaskHelper to resolve the component parameter
 * id.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskParameterFinder
{

    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    /**
     * Uses the parameter list held by the task entity.
     */
    public FindIn<ScheduledTasksParametersTable> findInEntity(ScheduledTasksTable entity)
    {
        return findIn(entity.getScheduled_tasks_parameters(), this::toSelector);
    }

    public FindIn<ScheduledTasksParametersTable> findInEntity(List<ScheduledTasksParametersTable> parameterEntities)
    {
        return findIn(parameterEntities, this::toSelector);
    }

    public FindIn<ScheduledTaskMethodDto.Parameter> findInMethod(ScheduledTaskMethodDto methodDto)
    {
        return findIn(methodDto.getParameters(), this::toSelector);
    }

    public FindIn<ScheduledTaskMethodDto.Parameter> findInMethod(List<ScheduledTaskMethodDto.Parameter> methodParameters)
    {
        return findIn(methodParameters, this::toSelector);
    }

    /**
     * The generic form takes any element type together with its own selector function.
     */
    public <T> FindIn<T> findIn(List<T> parameters, Function<? super T, ScheduledTaskParameterSelector> mapper)
    {
        return new FindIn<>(parameters, mapper);
    }

    /**
     * Inner class, so the by overloads can reach the enclosing finder's toSelector methods.
     */
    public class FindIn<T>
    {

        private List<T> parameters;

        private Function<? super T, ScheduledTaskParameterSelector> mapper;

        @ConstructorProperties({ "parameters", "mapper" })
        FindIn(List<T> parameters, Function<? super T, ScheduledTaskParameterSelector> mapper)
        {
            this.parameters = parameters;
            this.mapper = mapper;
        }

        List<T> getParameters()
        {
            return parameters;
        }

        Function<? super T, ScheduledTaskParameterSelector> getMapper()
        {
            return mapper;
        }

        public Optional<T> by(ScheduledTasksParametersTable entityParameter)
        {
            return by(entityParameter, ScheduledTaskParameterFinder.this::toSelector);
        }

        public Optional<T> by(ScheduledTaskMethodDto.Parameter parameterDto)
        {
            return by(parameterDto, ScheduledTaskParameterFinder.this::toSelector);
        }

        /**
         * The query may be of a different type from the list elements, since each side gets its
         * own selector function.
         */
        public <U> Optional<T> by(U otherParameter, Function<? super U, ScheduledTaskParameterSelector> otherMapper)
        {
            ScheduledTaskParameterSelector selector = otherMapper.apply(otherParameter);
            return by(selector);
        }

        public Optional<T> by(ScheduledTaskParameterSelector selector)
        {
            // The query selector's equals is the one called, so its own id decides whether
            // matching is by id or by position; an empty list or no match gives an empty Optional.
            return parameters.stream()
                .filter(parameter -> selector.equals(mapper.apply(parameter)))
                .findFirst();
        }

    }

    public ScheduledTaskParameterSelector toSelector(ScheduledTasksParametersTable parameterEntity)
    {
        // When the helper finds no component parameter id the selector holds null and can only
        // match by position.
        String componentParameterId = scheduledTaskHelper.findComponentParameterId(parameterEntity)
            .orElse(null);

        return new ScheduledTaskParameterSelector(componentParameterId, parameterEntity.getParameter_position());
    }

    /**
     * DTO parameters already carry both the id and the position, so no lookup is needed.
     */
    public ScheduledTaskParameterSelector toSelector(ScheduledTaskMethodDto.Parameter parameterDto)
    {
        return new ScheduledTaskParameterSelector(parameterDto.getComponentParameterId(), parameterDto.getPosition());
    }

}
