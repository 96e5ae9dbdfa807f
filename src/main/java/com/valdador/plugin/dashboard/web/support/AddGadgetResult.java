package com.valdador.plugin.dashboard.web.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What became of a gadget appended to a dashboard: its id, or why it was not added.
 */
@Getter
@AllArgsConstructor
public class AddGadgetResult {

    private final boolean success;
    private final Long gadgetId;
    private final String message;
}
