/*
 * Key used to match a scheduled task parameter either by component parameter id or by position.
 * equals and toString follow the same rule, choosing the id when it is not blank and the position
 * otherwise.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import java.beans.ConstructorProperties;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ScheduledTaskParameterSelector
{

    private String componentParameterId;

    private Integer position;

    @ConstructorProperties({ "componentParameterId", "position" })
    public ScheduledTaskParameterSelector(String componentParameterId, Integer position)
    {
        this.componentParameterId = componentParameterId;
        this.position = position;
    }

    public String getComponentParameterId()
    {
        return componentParameterId;
    }

    public Integer getPosition()
    {
        return position;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ScheduledTaskParameterSelector that = (ScheduledTaskParameterSelector) o;
        // a non-blank component parameter id takes precedence over the position
        if (StringUtils.isNotBlank(componentParameterId))
        {
            // With ids "a" on both sides the selectors are equal even at positions 1 and 4.
            return Objects.equals(componentParameterId, that.componentParameterId);
        }
        else
        {
            // A null, empty or whitespace-only id falls back to the position; two null positions
            // also count as equal.
            return Objects.equals(position, that.position);
        }
    }

    @Override
    public String toString()
    {
        // The text shows whichever key equals compares, for example "id a" or "position 2".
        if (StringUtils.isNotBlank(componentParameterId))
        {
            return "id " + componentParameterId;
        }
        else
        {
            return "position " + position;
        }
    }

}
