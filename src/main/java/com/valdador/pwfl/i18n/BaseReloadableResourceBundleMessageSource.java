package com.valdador.pwfl.i18n;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * The program's reloadable message bundles: Spring's, whose lookups a subclass extends.
 */
public class BaseReloadableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {
}
