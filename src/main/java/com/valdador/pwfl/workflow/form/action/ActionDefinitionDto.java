/*
 * Copies an ActionDefinition into a mutable transfer object. The superclass constructor takes the
 * common component fields, the destinations list is stored as returned, and each of the
 * definition's buttons is converted to a DtButtonDefinitionDto.
 */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.List;

public class ActionDefinitionDto extends ComponentDefinitionDto {

    private List<ActionDestination> destinations;
    private List<DtButtonDefinitionDto> dtButtons;

    public ActionDefinitionDto(ActionDefinition actionDefinition) {
        super(actionDefinition);
        destinations = actionDefinition.getDestinations();
        // A null button list from the definition throws here, because fromDtButtons streams it
        // without a check.
        dtButtons = DtButtonDefinitionDto.fromDtButtons(actionDefinition.getDtButtons());
    }

    public List<ActionDestination> getDestinations() {
        return destinations;
    }

    public List<DtButtonDefinitionDto> getDtButtons() {
        return dtButtons;
    }

    public void setDestinations(final List<ActionDestination> destinations) {
        this.destinations = destinations;
    }

    public void setDtButtons(final List<DtButtonDefinitionDto> dtButtons) {
        this.dtButtons = dtButtons;
    }
}
