/*
 * Serializable display and sorting settings for one search column: visibility, case handling, sort
 * direction, column and filter positions, and filter flags.
 */
package com.valdador.pwfl.web.search.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"showColumn", "ignoreCase", "sortDirection", "position", "filterPosition", "showFilter", "disableFilter"})))
public class ExtraValueSearchModelDto implements Serializable, Cloneable {
    private boolean showColumn;
    private boolean ignoreCase;
    private String sortDirection;
    private Integer position;
    private Integer filterPosition;
    private boolean showFilter;
    private boolean disableFilter;

    @Override
    protected ExtraValueSearchModelDto clone() throws CloneNotSupportedException {
        // A shallow copy is enough because every field is a primitive, an immutable String or an
        // Integer.
        return (ExtraValueSearchModelDto) super.clone();
    }
}
