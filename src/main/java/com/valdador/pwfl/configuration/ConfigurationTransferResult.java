package com.valdador.pwfl.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What a configuration import reports back: the selected elements that it left out, each as
 * "path: name".
 */
@Getter
@Setter
public class ConfigurationTransferResult {

    private List<String> warnings = new ArrayList<>();
}
