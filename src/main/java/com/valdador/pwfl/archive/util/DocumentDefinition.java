package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What is needed to add a file to the archive: its content and name, its document class and index
 * values (by index id), who adds it, and the process and activity it is attached to, if any.
 */
@Getter
@Setter
public class DocumentDefinition {

    private Long documentClassId;
    private String fileName;
    private String description;
    private InputStream inputStream;
    private String userName;
    private String processId;
    private String activityId;
    private Map<Long, Object> indexes = new HashMap<>();
}
