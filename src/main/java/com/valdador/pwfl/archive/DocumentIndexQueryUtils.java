package com.valdador.pwfl.archive;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Parts of the native queries on the index table of a document class, whose column for index N is
 * idx000N; each value is bound as a parameter of the same name, with the Hibernate type of the
 * index's type.
 */
public final class DocumentIndexQueryUtils {

    static final String COLUMN_PREFIX = "idx000";

    private DocumentIndexQueryUtils() {
    }

    public static Map<Long, IndexType> getIndexTypeMap(Collection<DocumentClassIndex> indexes) {
        Map<Long, IndexType> types = new HashMap<>();
        for (DocumentClassIndex index : indexes) {
            types.put(index.getId(), index.getType());
        }
        return types;
    }

    public static Type getIndexType(IndexType type) {
        switch (type) {
            case INTEGER:
                return StandardBasicTypes.INTEGER;
            case LONG:
                return StandardBasicTypes.LONG;
            case DOUBLE:
                return StandardBasicTypes.DOUBLE;
            case BOOLEAN:
                return StandardBasicTypes.BOOLEAN;
            case DATE:
                return StandardBasicTypes.DATE;
            case DATETIME:
                return StandardBasicTypes.TIMESTAMP;
            default:
                return StandardBasicTypes.STRING;
        }
    }

    /**
     * Every index must equal its value; an index whose value is null must be empty. For example
     * {3="a", 4=null} gives "idx0003 = :idx0003 and idx0004 is null".
     */
    public static String buildIdxWhereQuery(Map<Long, Object> indexes, Map<Long, IndexType> indexTypes) {
        return indexes.entrySet().stream()
                .map(entry -> entry.getValue() == null ? COLUMN_PREFIX + entry.getKey() + " is null"
                        : COLUMN_PREFIX + entry.getKey() + " = :" + COLUMN_PREFIX + entry.getKey())
                .collect(Collectors.joining(" and "));
    }

    /**
     * The assignments of an update, joined with the separator, e.g. "idx0003=:idx0003,idx0004=:idx0004".
     */
    public static String buildIdxUpdateQuery(Map<Long, Object> indexes, String separator) {
        return indexes.keySet().stream()
                .map(id -> COLUMN_PREFIX + id + "=:" + COLUMN_PREFIX + id)
                .collect(Collectors.joining(separator));
    }

    /**
     * Binds each value, nulls included, under its column's name.
     */
    public static void setIdxParams(SQLQuery query, Map<Long, Object> indexes, Map<Long, IndexType> indexTypes) {
        for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
            query.setParameter(COLUMN_PREFIX + entry.getKey(), entry.getValue(), getIndexType(indexTypes.get(entry.getKey())));
        }
    }
}
