package com.valdador.pwfl.util;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Maps {

	/** A consumer of map entries that hands each entry's key and value to the given consumer. */
	public static <K, V> Consumer<Map.Entry<K, V>> consumeEntries(BiConsumer<? super K, ? super V> consumer) {
		return entry -> consumer.accept(entry.getKey(), entry.getValue());
	}
}
