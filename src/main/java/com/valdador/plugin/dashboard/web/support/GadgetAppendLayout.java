package com.valdador.plugin.dashboard.web.support;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The size of a gadget appended to a dashboard; it goes below the gadgets already there.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class GadgetAppendLayout {

    private Integer width;
    private Integer height;
}
