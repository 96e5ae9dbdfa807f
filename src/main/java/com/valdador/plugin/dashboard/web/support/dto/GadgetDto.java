/*
 * Builds gadget views for the web layer from either system or per-dashboard gadget objects. The
 * Gadget overload picks the matching typed factory by runtime type. Each factory always copies
 * identity, key, layout and availability, and copies the descriptive fields, plugin and properties
 * only when the gadget is available.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.springframework.util.Assert;

@Getter
public class GadgetDto {

	private String id;
	
    private String name;
    
    private String key;
    
    private String description;
    
    private String thumbnail;
    
    private String url;
    
    private boolean available;
    
    private Layout layout;
    
    private String configurationScript;
    
    private PluginDto plugin;
    
    private Map<String, PropertyDto> properties;
    
    private boolean borderHidden;
    
    private boolean system;
    
    private Integer defaultWidth;
    
	/**
	 * SystemDashboardGadget is tested first, so an object matching both types takes the system
	 * path. Null fails both instanceof tests and, like any other type, gets an
	 * IllegalArgumentException with no message.
	 */
	public static GadgetDto create(Gadget gadget) {
		if (gadget instanceof SystemDashboardGadget) {
			return create((SystemDashboardGadget) gadget);
		} else if (gadget instanceof DashboardGadget) {
			return create((DashboardGadget) gadget);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public static GadgetDto create(SystemDashboardGadget gadget) {
		Assert.notNull(gadget, "[Assertion failed] - this argument is required; it must not be null");
		GadgetDto dto = new GadgetDto();
		// The id comes from the system gadget id, not from a numeric database id, and system is
		// set true only in this factory.
		dto.id = gadget.getSystemGadgetId();
		dto.key = gadget.getKey();
		dto.layout = gadget.getLayout();
		dto.available = gadget.isAvailable();
		dto.system = true;
		// When the gadget is unavailable, name, description, url, plugin, defaultWidth and the
		// properties map stay null and borderHidden stays false.
		if (dto.available) {
			dto.name = gadget.getName();
			dto.description = gadget.getDescription();
			dto.thumbnail = gadget.getThumbnail();
			dto.url = gadget.getUrl();
			dto.configurationScript = gadget.getConfigurationScript();
			if (gadget.getPlugin() != null) {
				dto.plugin = PluginDto.create(gadget.getPlugin());
			}
			dto.borderHidden = gadget.isBorderHidden();
			dto.defaultWidth = gadget.getDefaultWidth();
			// The map is keyed by property name, so if two properties share a name, the later one
			// in iteration order wins.
			dto.properties = new HashMap<>();
			for (Property<?> p : gadget.getProperties().values()) {
				dto.properties.put(p.getName(), PropertyDto.create(p));
			}
		}
		
		return dto;
	}
	
	public static GadgetDto create(DashboardGadget gadget) {
		Assert.notNull(gadget, "[Assertion failed] - this argument is required; it must not be null");
		GadgetDto dto = new GadgetDto();
		// A null database id throws NullPointerException here, and system keeps its default false.
		dto.id = gadget.getId().toString();
		dto.key = gadget.getKey();
		dto.layout = gadget.getLayout();
		dto.available = gadget.isAvailable();
		if (dto.available) {
			dto.name = gadget.getName();
			dto.description = gadget.getDescription();
			dto.thumbnail = gadget.getThumbnail();
			dto.url = gadget.getUrl();
			dto.configurationScript = gadget.getConfigurationScript();
			if (gadget.getPlugin() != null) {
				dto.plugin = PluginDto.create(gadget.getPlugin());
			}
			dto.borderHidden = gadget.isBorderHidden();
			dto.defaultWidth = gadget.getDefaultWidth();
			dto.properties = new HashMap<>();
			for (Property<?> p : gadget.getProperties().values()) {
				dto.properties.put(p.getName(), PropertyDto.create(p));
			}
		}
		
		return dto;
	}
	
}
