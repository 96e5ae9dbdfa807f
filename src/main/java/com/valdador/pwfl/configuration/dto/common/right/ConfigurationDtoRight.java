package com.valdador.pwfl.configuration.dto.common.right;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right of a user or group on a resource.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRight extends ConfigurationDtoConfigObject {

    private Integer type;
    private String level;
    private String resourceId;
    private boolean group;

    /** A level under one document class, link or process, e.g. "system.archive.docclasses.5.read". */
    private static final Pattern OBJECT_LEVEL = Pattern.compile("system\\.(archive\\.(docclasses|links)|workflow\\.processes\\.[^.]+)\\..+");

    /**
     * Whether the level is a right on the system itself rather than on one document class, link
     * or process (those travel with their object).
     */
    public static boolean isSystemRight(String level) {
        return level != null && !OBJECT_LEVEL.matcher(level.toLowerCase()).matches();
    }

    /**
     * Whether the level is a right on the process, e.g. "system.workflow.processes.view.PROCESS".
     */
    public static boolean levelContainsProcess(String level, String processName) {
        return level != null && processName != null && level.toLowerCase().startsWith("system.workflow.processes.")
                && level.toLowerCase().endsWith("." + processName.toLowerCase());
    }
}
