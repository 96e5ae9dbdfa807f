/*
 * Optionally zip-compresses a file's content stream and can reverse it, recording the outcome on
 * the WfFile so that decompression later needs only the file. The DocumentClass overload of
 * compress checks the class's compressing switch and sets the file's compressed flag to match.
 * uncompress reads that flag back to choose between unzipping and passing the stream through
 * unchanged. Whenever a stream is transformed, the source stream is closed before the new one is
 * returned, so callers should read only the returned stream.
 */
package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipArchiverManager {
    private static final Logger log = LoggerFactory.getLogger(ZipArchiverManager.class);

    /**
     * Method for compression input stream.
     *
     * @return InputStream - compressed
     */
    public static InputStream compress(InputStream inputStream, DocumentClass documentClass, WfFile file) throws IOException {
        // Both branches write the flag, so the file always ends up marked according to the class's
        // current setting.
        if (documentClass.isCompressing()) {
            log.info("Compress file {}", file.getId());
            ZipArchiver zipArchiver = ArchiverFactory.getZipArchiver(
                    ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
            InputStream compressedInputStream = zipArchiver.getCompressed(inputStream);

            file.setCompressed(true);
            // The source is closed as soon as getCompressed returns, so the compressed stream must
            // not still depend on it.
            IOUtils.closeQuietly(inputStream);

            return compressedInputStream;
        } else {
            file.setCompressed(false);
            return inputStream;
        }
    }

    /**
     * Method for uncompression input stream.
     *
     * @return input stream - uncompressed
     */
    public static InputStream uncompress(InputStream inputStream, WfFile file) throws IOException {
        if (file.isCompressed()) {
            ZipUnarchiver unarchiver = new ZipUnarchiver();
            InputStream uncompressedIs = unarchiver.getUncompressed(inputStream);

            IOUtils.closeQuietly(inputStream);

            return uncompressedIs;
        }

        return inputStream;
    }

    /**
     * Compresses unconditionally and leaves the file's compressed flag untouched, while uncompress
     * decides solely from that flag.
     */
    public static InputStream compress(InputStream inputStream, WfFile file) throws IOException {
        log.info("Compress file {}", file.getId());
        ZipArchiver zipArchiver = ArchiverFactory.getZipArchiver(
                ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
        InputStream compressedIs = zipArchiver.getCompressed(inputStream);

        IOUtils.closeQuietly(inputStream);

        return compressedIs;
    }
}
