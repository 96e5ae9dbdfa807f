/*
 * Implements DeactivationHook by forwarding each call, with its arguments unchanged, to everyHooks
 * from the base processor, which receives a lambda invoking the same method on a hook.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

import java.util.List;
import java.util.Locale;

@HookType(DeactivationHook.class)
public class DeactivationHookProcessor extends AbstractHookProcessor<DeactivationHook> implements DeactivationHook {

	@Override
	public void userDeactivated(final Deactivation deactivation) {
		this.everyHooks(hook -> hook.userDeactivated(deactivation));
	}

	@Override
	public void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers) {
		this.everyHooks(hook -> hook.onWindowOpen(locale, extraTransfers));
	}
}
