package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The skins of the user interface, each in a normal and a compact variant (key + "-compact").
 */
@Component
public class SkinRegistry {

    private static final String DEFAULT_SKIN = "pwfl";

    private final Map<String, Skin> skins = new LinkedHashMap<>();

    public SkinRegistry() {
        for (String key : new String[] { DEFAULT_SKIN, "pwfl-dark", "pwfl-high-contrast" }) {
            skins.put(key, new Skin(key, "style/skins/" + key + ".css"));
            skins.put(key + "-compact", new Skin(key + "-compact", "style/skins/" + key + "-compact.css"));
        }
    }

    /**
     * @return the skin of this key, in its compact variant if asked, or null when there is none
     */
    public Skin getSkin(String key, boolean compact) {
        return key == null ? null : skins.get(compact ? key + "-compact" : key);
    }

    public Skin getDefaultSkin() {
        return skins.get(DEFAULT_SKIN);
    }
}
