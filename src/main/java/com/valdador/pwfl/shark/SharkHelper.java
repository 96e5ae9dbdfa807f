/*
 * Spring component that gives access to the Shark engine singleton, its properties, and the user
 * group administration through its admin interface, fetching the instance again on each call.
 */
package com.valdador.pwfl.shark;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.stereotype.Component;

@Component
public class SharkHelper {
    public Properties getProperties() {
        return getShark().getProperties();
    }
    
    public Shark getShark() {
        return Shark.getInstance();
    }
    
    public UserGroupAdministration getUserGroupAdministration() {
        return getShark().getAdminInterface().getUserGroupAdministration();
    }
}
