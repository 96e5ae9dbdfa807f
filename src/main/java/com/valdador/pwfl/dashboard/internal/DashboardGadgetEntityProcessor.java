/*
 * Hooks into Hibernate's post-load events so that each DashboardGadget read from the database is
 * bound to its gadget definition. After Spring creates the bean, register appends it to the
 * session factory's POST_LOAD listener group. From then on, onPostLoad looks up the definition by
 * the gadget's key in the registry and initializes the gadget with it. Gadgets without a
 * registered definition are left uninitialized and only logged.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardGadgetEntityProcessor implements PostLoadEventListener {

	private static final Logger log = LoggerFactory.getLogger(DashboardGadgetEntityProcessor.class);

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private GadgetDefinitionRegistry gadgetDefinitionRegistry;

	@PostConstruct
	public void register() {
		// The cast requires the injected SessionFactory to be Hibernate's
		// SessionFactoryImplementor, because the listener registry is reached through its service
		// registry.
		EventListenerRegistry registry = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class);
		registry.getEventListenerGroup(EventType.POST_LOAD).appendListener(this);
	}

	@Override
	public void onPostLoad(PostLoadEvent event) {
		// Every loaded entity passes through this listener; entities of other types are ignored.
		if (event.getEntity() instanceof DashboardGadget) {
			DashboardGadget gadget = (DashboardGadget) event.getEntity();
			Optional<GadgetDefinition> definition = gadgetDefinitionRegistry.getByGadgetKey(gadget.getKey());
			if (definition.isPresent()) {
				gadget.initialize(definition.get());
			} else {
				log.debug("Gadget module with key [{}] not found - gadget will not be available", gadget.getKey());
			}
		}
	}
}
