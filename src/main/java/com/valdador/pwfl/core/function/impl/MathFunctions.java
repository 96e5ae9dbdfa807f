package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Functions;

/**
 * A library of workflow functions that a simulation makes available (SimulationServiceImpl names
 * it); no function of it is named anywhere, so it registers none.
 */
@Functions
public class MathFunctions {
}
