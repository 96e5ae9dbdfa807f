/*
 * Packs byte arrays into GZIP form and unpacks them again, all in memory, with checked IO
 * exceptions rethrown unchecked through SneakyThrows.
 */
package com.valdador.pwfl.xpdl.packages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

/**
 * Compresses the XPDL contents that the package cache keeps (GZIP).
 */
public final class ByteCompressor {

	private ByteCompressor() {
	}

	@SneakyThrows
	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer into out, so toByteArray must run after this
		// block ends.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}

	@SneakyThrows
	public static byte[] uncompress(byte[] compressed) {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return gzip.readAllBytes();
		}
	}
}
