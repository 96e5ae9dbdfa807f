package com.valdador.pwfl.calendar;

import com.talrarex.util.AdvanceSearchResult;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Class which represents information about the variables contained in the calendar. It supports the 
 * {@link com.talrarex.util.AdvanceSearchResult.AdvanceVariable} class.
 */
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@Getter
@Setter
public class CalendarVariable {
    /**
     * Holds the variable's name from AdvanceVariable, while the name field below holds its view
     * name.
     */
    String id;
    String name;
    String value;

    /**
     * Basic constructor to create a CalendarVariable object from AdvanceVariable
     * 
     * @param advanceVariable variable whose name, view name and display value are copied
     */
    public CalendarVariable(AdvanceSearchResult.AdvanceVariable advanceVariable) {
        // The mapping shifts by one: the variable's name goes to id, its view name to name, and
        // its display value, not the raw value, to value.
        this.id = advanceVariable.getName();
        this.name = advanceVariable.getViewname();
        this.value = advanceVariable.getDisplayValue();
    }

}
