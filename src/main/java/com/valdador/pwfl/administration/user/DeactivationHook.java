package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Locale;

/**
 * A hook of the user deactivation: told of each deactivation, and asked, when the deactivation
 * window opens, for the extra transfers that it offers (a user to hand its part of the deactivated
 * user's things to, under the hook's id).
 */
public interface DeactivationHook {

	void userDeactivated(Deactivation deactivation);

	void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers);
}
