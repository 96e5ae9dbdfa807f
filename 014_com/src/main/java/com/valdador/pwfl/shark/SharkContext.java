/*
 * Exposes the Shark engine's user and group administration interface as a Spring component,
 * fetched from the engine singleton on every call.
 */
package com.valdador.pwfl.shark;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.stereotype.Component;

@Component
public class SharkContext {
	
	public UserGroupAdministration getUserGroupAdministration() {
		return Shark.getInstance().getAdminInterface().getUserGroupAdministration();
	}

}
