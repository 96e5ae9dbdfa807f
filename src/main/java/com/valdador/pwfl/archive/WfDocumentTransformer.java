/*
 * Hibernate ResultTransformer that turns each result row into one WfDocument of a fixed document
 * class by switching on column aliases. The aliases cover the file, id, expired flag, expiration
 * date and index columns. Index columns are resolved against a map of the class's index
 * definitions built in the constructor. transformList returns the list untouched.
 */
package com.valdador.pwfl.archive;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WfDocumentTransformer implements ResultTransformer {

    private static final Logger log = LoggerFactory.getLogger(WfDocumentTransformer.class);

    /**
     * Keyed by index id so the number parsed from an alias finds its definition; a duplicate id
     * keeps the last entry.
     */
    private Map<Long, DocumentClassIndex> indexMap;

    private Long documentClassId;

    public WfDocumentTransformer(List<DocumentClassIndex> indexes, Long documentClassId) {
        this.documentClassId = documentClassId;
        indexMap = new HashMap<>();
        for (DocumentClassIndex idx : indexes) {
            indexMap.put(idx.getId(), idx);
        }
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {

        WfDocument document = new WfDocument();
        document.setDocumentClassId(documentClassId);

        for (int i = 0; i < tuple.length; i++) {
            String alias = aliases[i];
            Object value = tuple[i];
            log.trace("alias: {}", alias);
            log.trace("value: {}", value);
            if (alias.equals("filetab")) {
                document.setFile((WfFile) value);
                // The version is taken from the file, so the filetab value must be non-null.
                document.setVersion(document.getFile().getVersion());
            } else if (alias.equals("id")) {
                document.setId((Long) value);
            } else if (alias.equals("expired")) {
                // The column must be a non-null Integer: 0 means not expired and any other value
                // means expired.
                Integer expired = (Integer) value;
                if (expired.equals(0)) {
                    document.setExpired(false);
                } else {
                    document.setExpired(true);
                }
            } else if (alias.equals("expiretion_date")) {
                if (value != null)
                    document.setExpirationDate((Date) value);
            } else if (alias.startsWith("idx")) {
                // The alias "idx00042" yields id 42. That id must exist in indexMap, otherwise dci
                // is null and the getValues call fails.
                Long idxId = readIdxId(alias);
                DocumentClassIndex dci = indexMap.get(idxId);

                List<String> comboValues = null;
                if (dci.getValues() != null) {
                    // The definition's values are newline-separated choices; "a\nb" becomes [a,
                    // b]. A null value leaves comboValues null.
                    comboValues = Arrays.stream(dci.getValues().split("\n")).toList();
                }

                document.addIndex(new IndexInfo(idxId, dci.getName(), value, dci.getType(), comboValues));
            }
        }
        return document;
    }

    private Long readIdxId(String alias) {
        // Splitting "idx00042" on "idx000" gives ["", "42"], so element 1 is the numeric part.
        String sId = alias.split("idx000")[1];
        return Long.valueOf(sId);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }

}
