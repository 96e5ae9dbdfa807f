package com.valdador.plugin.framework.defaultView;

import java.util.List;

/**
 * Gives the default views that a user may choose from.
 */
public interface DefaultViewProvider {

    List<DefaultView> getDefaultViewsForUser(String userId);
}
