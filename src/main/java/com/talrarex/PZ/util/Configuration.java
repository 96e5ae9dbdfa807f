package com.talrarex.PZ.util;

/**
 * The configuration of the goods-receipt (PZ) module that the module hands to a customer's
 * {@link com.talrarex.PZ.util.form.pzsaver.PZSaver}. The module that loads these hooks is not part of
 * this program, and no hook of the first commit reads the configuration.
 */
public class Configuration {
}
