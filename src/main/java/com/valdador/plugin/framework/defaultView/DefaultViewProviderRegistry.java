package com.valdador.plugin.framework.defaultView;

import java.util.List;

/**
 * Holds the registered default view providers.
 */
public interface DefaultViewProviderRegistry {

    List<DefaultViewProvider> getAll();
}
