package com.valdador.pwfl.indexer.client.util;

import com.valdador.pwfl.indexer.client.config.ElasticConfigWrapper;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Names of the search indexes: the environment's name when one is set, the kind of document and
 * the given parts (e.g. package and process definition), joined with '_' in lower case, as the
 * search server requires. A name without parts ends with '*', so it matches every index of the
 * kind.
 */
public final class ElasticUtils {

    private ElasticUtils() {
    }

    public static String buildIndexName(IndexPrefix prefix, String... parts) {
        Stream<String> environment = ElasticConfigWrapper.getEnvironmentName().stream();
        String name = Stream.concat(Stream.concat(environment, Stream.of(prefix.name())), Stream.of(parts))
                .collect(Collectors.joining("_"))
                .toLowerCase(Locale.ROOT);
        return parts.length == 0 ? name + "*" : name;
    }
}
