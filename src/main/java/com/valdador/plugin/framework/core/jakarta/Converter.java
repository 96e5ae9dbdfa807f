package com.valdador.plugin.framework.core.jakarta;

import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites a class file compiled against the javax (Java EE) APIs to name their jakarta packages,
 * for a container of the jakarta APIs.
 */
public final class Converter {

	private static final List<String> PACKAGES = List.of("annotation/security/", "el/", "mail/", "persistence/",
			"servlet/", "transaction/", "websocket/", "ws/rs/", "xml/bind/");

	private static final Remapper JAVAX_TO_JAKARTA = new Remapper() {
		@Override
		public String map(String internalName) {
			for (String pkg : PACKAGES) {
				if (internalName.startsWith("javax/" + pkg)) {
					return "jakarta/" + internalName.substring("javax/".length());
				}
			}
			return internalName;
		}
	};

	private Converter() {
	}

	/** The class file with each javax API name replaced; name tells which class in an error. */
	public static byte[] rewriteClass(byte[] bytecode, String name) {
		try {
			ClassReader reader = new ClassReader(bytecode);
			ClassWriter writer = new ClassWriter(0);
			reader.accept(new ClassRemapper(writer, JAVAX_TO_JAKARTA), 0);
			return writer.toByteArray();
		} catch (RuntimeException e) {
			throw new IllegalStateException("Could not rewrite class " + name, e);
		}
	}
}
