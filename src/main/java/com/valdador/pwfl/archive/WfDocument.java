package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * An archived document: a row of its document class's index table (pm_idx000 + class id) with its
 * file, the file's version and the index values.
 */
@Getter
@Setter
public class WfDocument {

    private Long id;
    private Long documentClassId;
    private WfFile file;
    private WfFileVersion version;
    private boolean expired;
    private Date expirationDate;
    private List<IndexInfo> indexes = new ArrayList<>();

    public void addIndex(IndexInfo index) {
        indexes.add(index);
    }

    /**
     * The index of that name, compared without case, or null.
     */
    public IndexInfo getIndexByName(String name) {
        return indexes.stream().filter(index -> index.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Object getIndexValue(String name) {
        IndexInfo index = getIndexByName(name);
        return index != null ? index.getValue() : null;
    }

    public Object getIndexValue(Long indexId) {
        return indexes.stream().filter(index -> Objects.equals(index.getId(), indexId)).findFirst()
                .map(IndexInfo::getValue).orElse(null);
    }
}
